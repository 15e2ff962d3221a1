/*
 * Keeps a set of integer and boolean settings as one shared in-memory object, and backs each value
 * with its own small text file. The first getInstance call builds the object: it writes defaults
 * if the settings directory is absent and then reads every file. After that, each setter changes a
 * field and writes its file at once, and reload re-reads all files to pick up changes made
 * elsewhere. Most setters also set onoff and enable to true and save them, so changing a value
 * switches the feature on.
 */
package com.norlanix.manping.data;

import com.norlanix.manping.util.FileUtil;

import java.io.File;

public class FlowiconData {

	private static FlowiconData mInstance = null;

	/**
	 * One file per setting; each path is resolved by FileUtil.getSettingPath when the instance is
	 * created.
	 */
	public final String path_onoff = FileUtil.getSettingPath("/.dtemp/drop_settings/onoff.txt");
	public final String path_size = FileUtil.getSettingPath("/.dtemp/drop_settings/size.txt");
	public final String path_speed = FileUtil.getSettingPath("/.dtemp/drop_settings/speed.txt");
	public final String path_trans = FileUtil.getSettingPath("/.dtemp/drop_settings/trans.txt");
	public final String path_turn = FileUtil.getSettingPath("/.dtemp/drop_settings/turn.txt");
	public final String path_count = FileUtil.getSettingPath("/.dtemp/drop_settings/count.txt");
	public final String path_enable = FileUtil.getSettingPath("/.dtemp/drop_settings/enable.txt");
	public final String path_randomsize = FileUtil.getSettingPath("/.dtemp/drop_settings/randomsize.txt");
	public final String path_gravity_trans = FileUtil.getSettingPath("/.dtemp/drop_settings/gravity_trans.txt");
	public final String path_floating_transparency = FileUtil.getSettingPath("/.dtemp/drop_settings/floating_transparency.txt");
	public final String path_floating_size = FileUtil.getSettingPath("/.dtemp/drop_settings/floating_size.txt");
	public final String path_floating_animation = FileUtil.getSettingPath("/.dtemp/drop_settings/floating_animation.txt");

	/**
	 * Exposed through getImagePath and getImageTempPath; nothing in this class reads or writes
	 * these files.
	 */
	public final String path_image = FileUtil.getSettingPath("/.dtemp/drop_temp.png");
	public final String path_image2 = FileUtil.getSettingPath("/.dtemp/drop_temp2.png");

	/**
	 * The constructor replaces these initial values with the file contents, so only the files
	 * decide the starting state.
	 */
	public int count = 0;
	int floating_transparency = 0;
	int gravity_trans = 0;
	boolean randomsize = false;
	int size = 0;
	int floating_size = 0;
	int floating_animation = 0;
	int speed = 0;
	int trans = 7;
	int turn = 0;
	boolean onoff;
	boolean enable;

	private FlowiconData() {
		File flowiconDir = new File(FileUtil.getSettingPath("/.dtemp/drop_settings"));

		// Defaults are written only when the directory itself is missing. If the directory exists
		// but one file is absent, no default is written for it, and the read below gets whatever
		// FileUtil returns for a missing file.
		if (!flowiconDir.isDirectory()) {
			flowiconDir.mkdirs();

			FileUtil.writeFile(path_size, toBytes(15));
			FileUtil.writeFile(path_speed, toBytes(30));
			FileUtil.writeFile(path_trans, toBytes(1));
			FileUtil.writeFile(path_turn, toBytes(1));
			FileUtil.writeFile(path_count, toBytes(8));
			FileUtil.writeFile(path_enable, toBytes(false));
			FileUtil.writeFile(path_onoff, toBytes(false));
			FileUtil.writeFile(path_randomsize, toBytes(false));
			FileUtil.writeFile(path_gravity_trans, toBytes(1));
			FileUtil.writeFile(path_floating_transparency, toBytes(10));
			FileUtil.writeFile(path_floating_size, toBytes(2));
			FileUtil.writeFile(path_floating_animation, toBytes(3));
		}

		// Same order as reload, but these reads are not wrapped in a try, unlike reload.
		onoff = FileUtil.readFile_boolean(path_onoff);
		size = FileUtil.readFile_num(path_size);
		speed = FileUtil.readFile_num(path_speed);
		trans = FileUtil.readFile_num(path_trans);
		turn = FileUtil.readFile_num(path_turn);
		count = FileUtil.readFile_num(path_count);
		enable = FileUtil.readFile_boolean(path_enable);
		randomsize = FileUtil.readFile_boolean(path_randomsize);
		gravity_trans = FileUtil.readFile_num(path_gravity_trans);
		floating_transparency = FileUtil.readFile_num(path_floating_transparency);
		floating_size = FileUtil.readFile_num(path_floating_size);
		floating_animation = FileUtil.readFile_num(path_floating_animation);
	}

	/**
	 * Created lazily on first use and shared afterwards, so every caller sees the same fields.
	 */
	public static FlowiconData getInstance() {
		if (mInstance == null) {
			mInstance = new FlowiconData();
		}

		return mInstance;
	}

	private byte[] toBytes(boolean val) {
		// Stored as plain text: for example, true becomes "true" and 15 becomes "15".
		return (val ? "true" : "false").getBytes();
	}

	private byte[] toBytes(int val) {
		return Integer.toString(val).getBytes();
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
		// Changes only enable; onoff keeps its value, unlike setOnOff.
		FileUtil.writeFile(path_enable, toBytes(enable));
	}

	public boolean getEnable() {
		return enable;
	}

	public void reload() {
		// Any exception stops the reads part-way and is swallowed. Fields read before the failure
		// hold new values, and the rest keep their old ones.
		try {
			onoff = FileUtil.readFile_boolean(path_onoff);
			size = FileUtil.readFile_num(path_size);
			speed = FileUtil.readFile_num(path_speed);
			trans = FileUtil.readFile_num(path_trans);
			turn = FileUtil.readFile_num(path_turn);
			count = FileUtil.readFile_num(path_count);
			enable = FileUtil.readFile_boolean(path_enable);
			randomsize = FileUtil.readFile_boolean(path_randomsize);
			gravity_trans = FileUtil.readFile_num(path_gravity_trans);
			floating_transparency = FileUtil.readFile_num(path_floating_transparency);
			floating_size = FileUtil.readFile_num(path_floating_size);
			floating_animation = FileUtil.readFile_num(path_floating_animation);
		}
		catch (Exception e) {}
	}

	public int getFloatingTransparency() {
		return floating_transparency;
	}

	public void decFloatingTransparency() {
		// Floors at 1: at 1 the value stays 1, yet the flags and the value are still rewritten.
		if (floating_transparency > 1) {
			floating_transparency--;
		}

		onoff = true;
		enable = true;
		FileUtil.writeFile(path_onoff, toBytes(onoff));
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_floating_transparency, toBytes(floating_transparency));
	}

	public void incFloatingTransparency() {
		// Caps at 10, so together with the decrement the value stays between 1 and 10.
		if (floating_transparency < 10) {
			floating_transparency++;
		}

		onoff = true;
		enable = true;
		FileUtil.writeFile(path_onoff, toBytes(onoff));
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_floating_transparency, toBytes(floating_transparency));
	}

	public int getCount() {
		return count;
	}

	public void setCount(int c) {
		// Changes only memory; the count file is untouched, so reload or a restart brings back the
		// saved value.
		count = c;
	}

	public int getGravityTrans() {
		return gravity_trans;
	}

	public void setGravityTrans(int st) {
		// Saves the value without switching the feature on, unlike most setters.
		gravity_trans = st;
		FileUtil.writeFile(path_gravity_trans, toBytes(gravity_trans));
	}

	public boolean getRandomsize() {
		return randomsize;
	}

	public void setRandomsize(boolean st) {
		randomsize = st;
		FileUtil.writeFile(path_randomsize, toBytes(randomsize));
	}

	/***
	 * get flowIcon size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * set flowIcon size
	 * 
	 * @param sz
	 *            size
	 */
	public void setSize(int sz) {
		size = sz;
		// A size change switches the feature on; both flags are written before the size itself, as
		// in the other setters below.
		onoff = true;
		enable = true;
		FileUtil.writeFile(path_onoff, toBytes(onoff));
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_size, toBytes(size));
	}

	/***
	 * get floating flowIcon size
	 */
	public int getFloatingSize() {
		return floating_size;
	}

	/**
	 * set floating flowIcon size
	 * 
	 * @param sz
	 *            size
	 */
	public void setFloatingSize(int sz) {
		floating_size = sz;
		onoff = true;
		enable = true;
		FileUtil.writeFile(path_onoff, toBytes(onoff));
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_floating_size, toBytes(floating_size));
	}

	/***
	 * get floating flowIcon animation
	 */
	public int getFloatingAnimation() {
		return floating_animation;
	}

	/**
	 * set floating flowIcon animation
	 * 
	 * @param val
	 *            animation
	 */
	public void setFloatingAnimation(int val) {
		floating_animation = val;
		onoff = true;
		enable = true;
		FileUtil.writeFile(path_onoff, toBytes(onoff));
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_floating_animation, toBytes(floating_animation));
	}

	/***
	 * get flowIcon speed
	 */
	public int getSpeed() {
		return speed;
	}

	/***
	 * set flowIcon speed
	 * 
	 * @param val
	 *            speed
	 */
	public void setSpeed(int val) {
		speed = val;
		onoff = true;
		enable = true;
		FileUtil.writeFile(path_onoff, toBytes(onoff));
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_speed, toBytes(speed));
	}

	/***
	 * get flowIcon turn
	 */
	public int getTurn() {
		return turn;
	}

	/***
	 * set flowIcon turn
	 * 
	 * @param val
	 *            turn
	 */
	public void setTurn(int val) {
		turn = val;
		onoff = true;
		enable = true;
		FileUtil.writeFile(path_onoff, toBytes(onoff));
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_turn, toBytes(turn));
	}

	/***
	 * get flowIcon animation
	 */
	public int getTrans() {
		return trans;
	}

	/***
	 * set flowIcon animation
	 * 
	 * @param val
	 *            animation
	 */
	public void setTrans(int val) {
		trans = val;
		onoff = true;
		enable = true;
		FileUtil.writeFile(path_onoff, toBytes(onoff));
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_trans, toBytes(trans));
	}

	/***
	 * set flowIcon animation selection
	 * 
	 * @param count
	 *            count
	 * @param trans
	 *            animation
	 */
	public void setTransCount(int count, int trans) {
		// Writes both values but leaves onoff and enable unchanged.
		this.count = count;
		this.trans = trans;
		FileUtil.writeFile(path_trans, toBytes(this.trans));
		FileUtil.writeFile(path_count, toBytes(this.count));
	}

	public void decCount() {
		// Floors at 1 and always rewrites the flags and the count, even when nothing changed.
		if (count > 1) {
			count--;
		}

		onoff = true;
		enable = true;
		FileUtil.writeFile(path_onoff, toBytes(onoff));
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_count, toBytes(count));
	}

	/***
	 * inc flowIcon count
	 * */
	public void incCount() {
		// The upper limit depends on trans: 30 when trans is 5, otherwise 12. With trans 5 and
		// count 29, count becomes 30 and is saved; at 30, or at 12 for other trans values, nothing
		// changes and nothing is written. setTrans does not clamp count, so a count above 12 can
		// remain after trans leaves 5, and this method then refuses to raise it.
		if ((trans == 5 && count < 30) || (trans != 5 && count < 12)) {
			count++;

			onoff = true;
			enable = true;
			FileUtil.writeFile(path_onoff, toBytes(onoff));
			FileUtil.writeFile(path_enable, toBytes(enable));
			FileUtil.writeFile(path_count, toBytes(count));
		}
	}

	/***
	 * get image path
	 * 
	 * @return image path
	 */
	public String getImagePath() {
		return path_image;
	}

	/***
	 * get 2nd image path
	 * 
	 * @return 2nd image path
	 */
	public String getImageTempPath() {
		return path_image2;
	}

	/***
	 * set flowIcon onoff
	 * 
	 * @param st
	 *            st
	 */
	public void setOnOff(boolean st) {
		onoff = st;
		// Sets both flags to the same value, so switching off also clears enable.
		enable = st;
		FileUtil.writeFile(path_enable, toBytes(enable));
		FileUtil.writeFile(path_onoff, toBytes(onoff));
	}
}
