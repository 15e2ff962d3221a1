/*
 * Rotates 3D points about the y axis by packing up to four of them into the rows of one 4×4 float
 * array and applying android.opengl.Matrix.rotateM to it. getInstance lazily creates a single
 * instance, so all callers share that scratch array and calls must not overlap.
 */
package com.norlanix.manping.data;

import android.opengl.Matrix;

public class MatrixVertex {
	private float axisX = 0f, axisY = 1f, axisZ = 0f;
	
	private float[] mMatrix = null;
	private Vertex mOriVertex = null;
	
	private static MatrixVertex mInstance = null;
	private MatrixVertex() {
		mOriVertex = new Vertex();
		mMatrix = new float[] {
				0f,0f,0f,0f, 
				0f,0f,0f,0f,
				0f,0f,0f,0f,
				0f,0f,0f,0f
		};
	}
	
	public static MatrixVertex getInstance() {
		if(mInstance == null) {
			mInstance = new MatrixVertex();
		}
		
		return mInstance;
	}
	
	public void rotate(Vertex[] pts, float degree) {
		// Points are processed four at a time; a short last batch is padded with origin rows,
		// which are rotated but never copied back.
		for(int base=0; base < pts.length; base+=4) {
			int i = base;
			
			for(; i< base+4 && i < pts.length; i++) {
				setVertex(i-base, pts[i]);
			}
			
			// 不足4个时用原点补齐
			for(; i< base+4; i++) {
				setVertex(i-base, mOriVertex);
			}
			
			Matrix.rotateM(mMatrix, 0, degree, axisX, axisY, axisZ);
			
			for(i = base; i< base+4 && i < pts.length; i++) {
				getVertex(i-base, pts[i]);
			}
		}
	}
	
	public void rotate(Vertex pt, float degree) {
		setVertex(0, pt);
		Matrix.rotateM(mMatrix, 0, degree, axisX, axisY, axisZ);
		getVertex(0, pt);
	}
	
	public void rotate(Vertex ptin, Vertex ptout, float degree) {
		setVertex(0, ptin);
		Matrix.rotateM(mMatrix, 0, degree, axisX, axisY, axisZ);
		getVertex(0, ptout);
	}
	
	/**
	 * Matrix uses column-major order, so index, index+4 and index+8 put x, y and z in columns 0–2
	 * of row index; the fourth column stays zero.
	 */
	private void setVertex(int index, Vertex pt) {
		mMatrix[index + 0] = pt.getX();
		mMatrix[index + 4] = pt.getY();
		mMatrix[index + 8] = pt.getZ();
	}
	
	private void getVertex(int index, Vertex pt) {
		pt.x = mMatrix[index + 0];
		pt.y = mMatrix[index + 4];
		pt.z = mMatrix[index + 8];
	}
	
	public static class Vertex {
		
		float x = 0f;
		float y = 0f;
		float z = 0f;
		
		public Vertex() {
		}
		
		public Vertex(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public float getX() {
			return this.x;
		}
		
		public float getY() {
			return this.y;
		}
		
		public float getZ() {
			return this.z;
		}
	}
}
