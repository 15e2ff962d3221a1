/*
 * Downloads files and short text or JSON replies over HTTP, and keeps a rolling average of recent
 * download speed. The main path runs from the downloadToDisk overloads to downloadProgress. That
 * method opens an HttpURLConnection and presizes the target file from Content-Length, or from
 * queryFileSize when the header gives nothing. It then writes bytes through RandomAccessFile and
 * resumes with a Range header on retry. Finished transfers and getStringFromURL feed
 * setDownloadSpeed, and getDownloadSpeed averages the last five samples. openUrl and submitPost
 * fetch JSON and form-post replies, and the remaining static methods only pass work on to
 * DownloadService, the system DownloadManager or FileDownloadManager.
 */
package com.norlanix.manping.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.SystemClock;

import com.norlanix.manping.data.Category;
import com.norlanix.manping.data.DownloadCallback;
import com.norlanix.manping.data.FileDownloadManager;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.data.RemoteFileInfo;
import com.norlanix.manping.services.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi"})
public class DownloadHelper
{
	public static final String TAG = "ThemeChannel." + DownloadHelper.class.getSimpleName();

	// Receives the body parsed by openUrl, or null when the URL was malformed or the read or JSON
	// parse failed; it is called on openUrl's worker thread, not the caller's.
	public interface JSONCallback
	{
		void onComplete(JSONObject object);
	}

    // Only getHttpClient reads the mode: NO_ASYNC_TASK gets a DefaultHttpClient with the 10 s
    // timeouts, and any other value gets an AndroidHttpClient; downloadProgress accepts a mode but
    // never reads it.
    public static enum Mode
    {
    	NO_ASYNC_TASK,
        NO_DOWNLOADED_DRAWABLE,
        CORRECT
    }
    // While false, getStringFromURL returns null at once without opening a connection, which also
    // makes each queryFileSize attempt yield 0.
    private static boolean mNetworkValid = true;
    // Milliseconds; used both for HttpURLConnection in downloadProgress and for the
    // DefaultHttpClient parameters.
    private static final int mTimeoutConnection = 10000;
    private static final int mTimeoutSocket = 10000;
    // Holds at most five bytes-per-second samples, oldest first; it is created on the first sample
    // that qualifies and touched only inside the two synchronized methods.
    private static ArrayList<Float> mDownloadSpeed = null; 
		
    // An AndroidHttpClient must be closed by its user, which downloadProgressWithHttpClient does
    // after a successful return and after its retry loop.
    private static HttpClient getHttpClient(Mode mode) {
    	
    	if (mode != Mode.NO_ASYNC_TASK) {
    		return AndroidHttpClient.newInstance("Android");
    	} else {
    		HttpParams httpParameters = new BasicHttpParams();
    		HttpConnectionParams.setConnectionTimeout(httpParameters, mTimeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, mTimeoutSocket);
            return new DefaultHttpClient(httpParameters);
    	}
    }

    // Blocks the calling thread; the result is the byte count of a complete file, or 0 after
    // failure; context is not used.
    public static long downloadToDisk(final Context context, final String url, final String filePath) {
    	return downloadToDisk(context, url, filePath, Mode.NO_ASYNC_TASK);
    }
    
    public static long downloadToDisk(final Context context, final String url, final String filePath, Mode mode) {
    	return downloadProgress(url, filePath, null, mode);
    }
    
    // Returns before anything is downloaded; the outcome is reported only through the callback,
    // from the new thread.
    public static int downloadToDisk(final Context context, final String url, final String filePath, final DownloadCallback callback) {
		
		final String mUrl = url;
		final String mFilePath = filePath;
		final DownloadCallback mCallback = callback;

		new Thread(new Runnable() {

			public void run() {
				downloadProgress(mUrl, mFilePath, mCallback);
			}
			
		}).start();
		// 0 means only that the thread was started, not that the download succeeded.
		return 0;
	}
    
    // Public entry that runs on the caller's thread with the default mode.
    static public long downloadProgress(String url, String filePath, DownloadCallback callback) {
    	return downloadProgress(url, filePath, callback, Mode.NO_ASYNC_TASK);
    }

    // Makes up to three attempts that share total and fileSize, so a later attempt continues where
    // an earlier one stopped instead of starting over. Returns the full file size on success and 0
    // otherwise, including when url or filePath is null.
    static private long downloadProgress(String url, String filePath, DownloadCallback callback, Mode mode) {
	    if (url != null && filePath != null) {
	    	// The encoded form goes to queryFileSize, while the connection uses it after
	    	// replacePlus; the raw url appears only in the logs.
	    	String mUrl = StringHelper.encodeURI(url);
	    	InputStream fis = null;
	    	RandomAccessFile raf = null;
	    	final int IO_BUFFER_SIZE = 4 * 1024;

	    	long total = 0;
	    	long fileSize = 0;
	    	// Post-decrement compares the old value, so the loop body runs for 3, 2 and 1 and
	    	// stops at 0, which is three attempts.
	    	int tryCount = 3;
	    	HttpURLConnection urlGet = null;

	    	CommonUtils.LOGD("url "+ url);
	    	String url_get = StringHelper.replacePlus(mUrl);
	    	CommonUtils.LOGD("Url get = " + url_get);
	    	
        	long startTime = SystemClock.elapsedRealtime();
        	
	        // Try downloading at most 3 times before returning with an error
	        while (tryCount-- > 0) {
	            try {
                    URL url1 = new URL(url_get);
                    
                    urlGet = (HttpURLConnection) url1.openConnection();
                    urlGet.setConnectTimeout(mTimeoutConnection);
                    urlGet.setReadTimeout(mTimeoutSocket);
                    //设置请求类型为Get类型
                    urlGet.setRequestMethod("GET");
                    // Resume from the bytes already written
                    if (total != 0 || fileSize != 0) {
	                    // After 4096 of 10000 bytes this sends "bytes=4096-9999". Once the size is
	                    // known, it sends "bytes=0-9999" even when nothing has been written yet.
	                    urlGet.setRequestProperty("Range", "bytes=" + total + "-" + (fileSize - 1));
                    }
                                
                    // Runs only until a size has been found. Reading the content length makes the
                    // connection send its request, and it yields -1 when the server sends no
                    // length.
                    if (total == 0 && fileSize == 0) {
	                    
	                	// Get the size of the file first
	                    fileSize = urlGet.getContentLength();
	                    if (fileSize <= 0) {
	                    	fileSize = queryFileSize(mUrl);
	                    }
                    
		                if (fileSize <= 0) {
		                	CommonUtils.LOGD("try to get file size again");
		                	// continue skips the success check and the one-second sleep below, so
		                	// a failed size lookup uses up an attempt at once, after the finally
		                	// block closes the connection.
		                	continue;
		                } else {
		                	File file = new File(filePath);
		                	if (!file.exists()) {
		                		if (!file.getParentFile().exists()) {
		                			file.getParentFile().mkdirs();
		                		}
		                		file.createNewFile();
		                	}
		                    // Setting the full length up front lets every retry write at any
		                    // offset inside the file; the handle is closed and reopened below so
		                    // that both the first and later attempts follow one path.
		                    raf = new RandomAccessFile(file, "rwd");
		                    raf.setLength(fileSize);
		                    
		                    raf.close();
		            		
		            		if (callback != null) {
		            			// onStart fires at most once, on the attempt that first finds the
		            			// size.
		            			callback.onStart(fileSize);
		            		}
		                }
                    }

                    raf = new RandomAccessFile(filePath, "rwd");
        		    // Skips past the bytes already saved, so a resumed Range response lands at the
        		    // correct offset.
        		    raf.seek(total);
                      
                    fis = urlGet.getInputStream();
                    CommonUtils.LOGD("download file " + filePath + " size=" + fileSize);
                    byte[] buffer = new byte[IO_BUFFER_SIZE];
                    int iRead;
                    
                    // Each chunk is written, then onProgress gets the running total, not the chunk
                    // size.
                    while ((iRead = fis.read(buffer)) != -1) {
	                    raf.write(buffer, 0, iRead);
	                    total += iRead;
	                    
	        			if (callback != null) {
	        				callback.onProgress(total);
	        			}
                    }
	    	    } catch(Exception e) {
	    		    e.printStackTrace();
	    	    } finally {
	                try {
	                	if(fis != null)
	                		fis.close();
	                	if (raf != null)
		                    raf.close();
	                	// Errors while closing, including any from disconnect, are swallowed so
	                	// they cannot hide the attempt's result.
	                	urlGet.disconnect();

	                } catch (Exception e) {
	                    //nothing to do here
	                }
					
	            }
	            
				// Success means the bytes received equal the known size. Otherwise the loop waits
				// a second and retries with a Range request.
				if (total == fileSize) {
					break;
				}
        		// Runs only after an attempt that ended short.
        		SystemClock.sleep(1000);

	    	}
	        // Only a whole file counts: after three failed tries the partial file is deleted and
	        // 0 is returned and passed to onCompleted.
	        if (total != fileSize) {
	        	total = 0;
	        	new File(filePath).delete();
	        }
        	if (callback != null) {
    			callback.onCompleted(total);
    		}
        	// On failure total is 0 here, and setDownloadSpeed drops samples of 100 bytes or less,
        	// so failed downloads do not change the average.
        	setDownloadSpeed(total, SystemClock.elapsedRealtime() - startTime);
			CommonUtils.LOGD("download " + url + " cost " + (SystemClock.elapsedRealtime() - startTime) + "ms");
			return total;
	    }
    	return 0;
	}


    /*
     * 目前没用到
     */
    static private long downloadProgressWithHttpClient(String url, String filePath, DownloadCallback callback, Mode mode) {
    	
    	// A variant built on HttpClient that restarts each attempt from an empty file instead of
    	// resuming. Only IOException leads to a retry; a non-200 status or any other exception
    	// stops the loop and reports 0.
    	final int IO_BUFFER_SIZE = 1 * 1024;
    	
	    if (url != null && filePath != null) {
	    	String mUrl = StringHelper.encodeURI(url);

	    	InputStream fis = null;
	    	FileOutputStream fos = null;
	     	long total = 0;
	    	long fileSize = 0;
	    	int tryCount = 3;
		
	        // The client is chosen once and reused for every attempt.
	        HttpClient httpClient = getHttpClient(mode);
	        HttpGet urlGet = null;
	        byte[] buffer;
	        int iRead;

    		String url_get = StringHelper.replacePlus(mUrl);
	    	CommonUtils.LOGD("Url get = " + url_get);
	    	
        	long startTime = SystemClock.elapsedRealtime();
        	
	        // Try downloading at most 3 times before returning with an error
	        while (tryCount-- > 0) {
	            boolean tryAgain = false;
	            HttpEntity entity = null;
	            
	            try {
	                urlGet = new HttpGet(url_get);
	                HttpResponse response = httpClient.execute(urlGet);
	                int status = response.getStatusLine().getStatusCode();
	                // A non-200 status breaks out of the loop with no retry and ends in
	                // onCompleted(0).
	                if (status == HttpStatus.SC_OK) {
	                	entity = response.getEntity();
	                    fis = entity == null ? null : entity.getContent();
	                    // The size is taken only on the first successful response and may be -1
	                    // when the entity gives no length.
	                    if (fileSize == 0)
	                    	fileSize = entity.getContentLength();
	                } else {
	                    CommonUtils.LOGW("Error " + status +
	                            " while retrieving file from " + mUrl);
	                    break;
	                }

	                // Only a negative size triggers the size query; a zero size skips the read
	                // loop.
	                if (fileSize < 0) {
	                	fileSize = queryFileSize(mUrl);
	                }
	                
	            	// Each attempt deletes any old file and resets total, so partial data from an
	            	// earlier attempt is never reused.
	            	File file = new File(filePath);
	            	if (file.exists()) {
	            		file.delete();
	            	}
	                file.createNewFile();
	                
	                fos = new FileOutputStream(file);
	                buffer = new byte[IO_BUFFER_SIZE];
	                total = 0;
	                
	    			if (callback != null) {
	    				callback.onStart(fileSize);
	    			}
	                CommonUtils.LOGD("download file " + filePath + " size=" + fileSize);
	                int count = 0;
	                int tryReadCount = 0;
	                
	                // With a known size, the loop ends once total reaches it; a negative size
	                // keeps it reading.
	                while (total < fileSize || fileSize < 0) {
	                	iRead = fis.read(buffer);
	                	if (iRead > 0) {
		                    fos.write(buffer, 0, iRead);
		                    total += iRead;
	                	}
	                    
	                    if ((count++ % 100) == 0) {
		                    CommonUtils.LOGD("progress size=" + total);
	                    }

	                    // Three empty reads in a row, 500 ms apart, while still short of the size
	                    // end the loop; any read with data resets the counter.
	                    if (iRead <= 0 && total < fileSize) {
	                    	tryReadCount++;
	                    	SystemClock.sleep(500L);
	                    	if (tryReadCount >= 3) {
	                    		CommonUtils.LOGD("read file timeout");
	                    		break;
	                    	}
	                    } else {
	                    	tryReadCount = 0;
	                    }
	        			
	        			if (callback != null) {
	        				callback.onProgress(total);
	        			}
	                }
	                
	                // Close the file stream
	                CommonUtils.LOGD("progress size=" + total);
	                
	                fos.flush();
	                
	                if (fos != null)
	                	fos.close();
	                
	                // A short file is deleted and reported as 0 bytes.
	                if ((total < fileSize) && file.exists()) {
	                    file.delete();
	                    total = 0;
	                }
	                
	                if (fis != null)
	                	fis.close();
	                fis = null;
	                entity.consumeContent();
	                
	                // we're done with this client
	                
	                if (httpClient instanceof AndroidHttpClient)
	                    ((AndroidHttpClient) httpClient).close();
	                
					if (callback != null) {
						callback.onCompleted(total);
					}

	                // A completed attempt returns here, so the speed sample after the loop is
	                // recorded only for failed runs.
	                return total;

	            } catch (IOException e) {
	                // Aborting the request frees the connection before the retry flag is set.
	                urlGet.abort();
	                
	                CommonUtils.LOGW("I/OCommonUtils.LOGW( error while retrieving file from " + mUrl);
	                e.printStackTrace();
	                tryAgain = true;

	            } catch (IllegalStateException e) {
	            	urlGet.abort();
	                // don't retry
	                CommonUtils.LOGW("Incorrect URL: " + mUrl);

	            } catch (Exception e) {
	                urlGet.abort();
	                CommonUtils.LOGW("Error while retrieving file from " + mUrl);

	            }
	
	            // Only the IOException branch sets tryAgain.
	            if (!tryAgain) {
	                break;
	            }

				SystemClock.sleep(1000);

	    	}

	        if (httpClient instanceof AndroidHttpClient)
	            ((AndroidHttpClient) httpClient).close();
	        
			if (callback != null) {
				callback.onCompleted(0);
			}
        	// This sample uses the expected size, not the bytes actually received.
        	setDownloadSpeed(fileSize, SystemClock.elapsedRealtime() - startTime);
			CommonUtils.LOGD("download " + url + " cost " + (SystemClock.elapsedRealtime() - startTime) + "ms");

			return 0;
	    }
	    
	    return 0;
			
	}
    
    // Asks the server for a file's size, and works only for URLs under the known host prefixes. A
    // URL under the res base is rewritten to the download base with the rest of the path as fn:
    // base + "a/b.zip" becomes downloadBase + "&fn=a/b.zip". The URL then gets a query=size
    // parameter. Returns 0 when the URL is null, its prefix is not supported, or no positive
    // number comes back.
    static private long queryFileSize(String baseUrl) {
    	
    	if (baseUrl == null)
    		return 0;
    	
    	String size = null;
    	int fileSize = 0;
    	String queryUrl = baseUrl;
    	
		if (queryUrl.startsWith(HostUtils.getUrlDownloadBase()) ||
			queryUrl.startsWith(HostUtils.getUrlUpdateList()) ||
			queryUrl.startsWith(HostUtils.getUrlCategoryListBase()) ||
			queryUrl.startsWith(HostUtils.getUrlResourceItemBase())) {
			// use default download url
		} else if (queryUrl.startsWith(HostUtils.getUrlResBase())) {
			queryUrl = queryUrl.substring(HostUtils.getUrlResBase().length());
			queryUrl = HostUtils.getUrlDownloadBase() + "&fn=" + queryUrl;
		} else {
			CommonUtils.LOGD("query url is not support");
			return 0;
		}
    	
		queryUrl = StringHelper.appendURI(queryUrl, "query", "size");
		CommonUtils.LOGD("queryUrl=" + queryUrl);

		int trys = 0;
		// trys++ <= 3 lets trys 0 through 3 pass, so up to four requests are made; the loop stops
		// early on the first positive value.
		while (fileSize <= 0 && trys++ <= 3) {
			CommonUtils.LOGD("query size try " + trys);

			size = getStringFromURL(queryUrl);
			
			if (size != null && !size.equals("")) {
				try {
					// Only the first reply line is parsed, as an int; text that does not fit an
					// int leaves fileSize at 0 and leads to another try.
					fileSize = Integer.parseInt(size);
				}
				catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			if (fileSize == 0) {
				// The pause comes only after a zero result; a negative number retries at once.
				SystemClock.sleep(500);
			}
		}

    	CommonUtils.LOGD("query result=" + fileSize);
    	
    	return fileSize;
    }

	// Parses the XML into items that must all be Category, deletes each icon, then downloads it
	// again. The result is false if any download returned 0 or less; each download blocks the
	// caller.
	public static boolean downloadCategoryItemFromXml(Context context, String xmlFileName) {
		boolean downloadCompleted = true;
		ArrayList<ItemBase> categoryList = DataXmlHelper.parseNodeItemXml(context, xmlFileName);
		
		for (int i = 0; i < categoryList.size(); i++) {
			Category category = (Category) categoryList.get(i);
			if (category.getIcon() != null) {
				String filename = FileHelper.getFileName(category.getIcon());
				FileHelper.deleteImage(filename);
				if (downloadToDisk(context, FileHelper.getRemotePath(category.getIcon()), FileHelper.getImagePath(filename), Mode.NO_ASYNC_TASK) <= 0) {
					downloadCompleted = false;
				}
				CommonUtils.LOGD("download file " + filename + " success.");
			}
		}
		return downloadCompleted;
	}

	// Handles both icons of each category the same way. An icon is looked at when needDeleteFailed
	// is set or its file is missing; a version change deletes the old file; a download happens
	// only if the file is then missing. With needDeleteFailed true, an existing file and no
	// version change, nothing is downloaded.
	public static boolean downloadCategoryItemFromList(Context context, ArrayList<ItemBase> categoryList, boolean needDeleteFailed) {
		boolean downloadCompleted = true;
		VersionManager vm = VersionManager.getInstance();
		for (int i = 0; i < categoryList.size(); i++) {
			Category category = (Category) categoryList.get(i);
			// The version check runs for every category before either icon is looked at, whether
			// or not the category has icons.
			boolean versionUpdated = vm.checkVersionUpdate(category);
			if (category.getIcon() != null) {
				String filename = FileHelper.getFileName(category.getIcon());
				if (needDeleteFailed || !FileHelper.existImage(filename)) {
					if (versionUpdated) {
						FileHelper.deleteImage(filename);
					}
					if (!FileHelper.existImage(filename)) {
						if (downloadToDisk(context, FileHelper.getRemotePath(category.getIcon()), FileHelper.getImagePath(filename), Mode.NO_ASYNC_TASK) <= 0) {
							downloadCompleted = false;
						}
						CommonUtils.LOGD("download file " + filename + " success.");
					}
				}
			}
			
			if (category.getSmallIcon() != null) {
				String filename = FileHelper.getFileName(category.getSmallIcon());
				if (needDeleteFailed || !FileHelper.existImage(filename)) {
					if (versionUpdated) {
						FileHelper.deleteImage(filename);
					}
					if (!FileHelper.existImage(filename)) {
						if (downloadToDisk(context, FileHelper.getRemotePath(category.getSmallIcon()), FileHelper.getImagePath(filename), Mode.NO_ASYNC_TASK) <= 0) {
							downloadCompleted = false;
						}
						CommonUtils.LOGD("download file " + filename + " success.");
					}
				}
			}
		}
		return downloadCompleted;
	}

	// Returns only the first line of the reply, decoded as UTF-8, or null when the network flag is
	// off or the URL or read fails. The call blocks for up to 30 s to connect and 30 s to read.
	public static String getStringFromURL(String url) {
		URL urlObj = null;
		URLConnection urlcon = null;
		InputStreamReader isr = null;
		String result = null;

		long startTime = 0;
		long size = 0;
		if (!mNetworkValid) {
			return null;
		}

		startTime = SystemClock.elapsedRealtime();
		try {
			String urlEncode = StringHelper.encodeURI(url);
			urlObj = new URL(urlEncode);
			urlcon = urlObj.openConnection();
			urlcon.setConnectTimeout(30 * 1000);
			urlcon.setReadTimeout(30 * 1000);
			urlcon.connect();
			// available() counts only the bytes readable without blocking, so the speed sample
			// below is based on that count, not the full reply length.
			size = urlcon.getInputStream().available();

			isr = new InputStreamReader(urlcon.getInputStream(), "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			urlcon.getInputStream().available();
			result = br.readLine();
			if (isr != null) {
				isr.close();
			}

			if (br != null) {
				br.close();
			}
		} catch (MalformedURLException e) {
			CommonUtils.LOGE("IOException: invalid network.");
		} catch (IOException e) {
			CommonUtils.LOGE("IOException: read url fail.");
		} finally {
			// Closes the reader on the error paths that skip the closes inside the try.
			com.peldatia.utillity.imageeditor.Util.closeSilently(isr);
		}

		setDownloadSpeed(size, SystemClock.elapsedRealtime() - startTime);
		CommonUtils.LOGD("download " + url + " cost " + (SystemClock.elapsedRealtime() - startTime) + "ms");

		return result;
	}
    
	// Fetches and parses JSON on a new thread and returns at once. The whole body is read in
	// 10240-char chunks; the callback gets the JSONObject, or null after a URL, I/O or JSON error.
	public static void openUrl(final String url, final JSONCallback callback) {
		
		final long startTime = SystemClock.elapsedRealtime();
		new Thread(new Runnable() {
			public void run() {
				InputStreamReader isr = null;

				try {
					CommonUtils.LOGD("open url " + url);
					String urlEncode = StringHelper.encodeURI(url);
					URL urlObj = new URL(urlEncode);
					URLConnection urlcon = urlObj.openConnection();
		            urlcon.setConnectTimeout(30 * 1000);
		            urlcon.setReadTimeout(30 * 1000);
					urlcon.connect();
					
					isr = new InputStreamReader(urlcon.getInputStream(), "UTF-8");
					char data[] = new char[10240];
					int numRead;

					String str = "";
					while ((numRead = isr.read(data)) > 0) {
						String temp = new String(data, 0, numRead);
						str += temp;
					}

					JSONObject object = new JSONObject(str);
					
					callback.onComplete(object);
					CommonUtils.LOGD("download " + url + " success, cost " + (SystemClock.elapsedRealtime() - startTime) + "ms");
					// Returning here skips the null callback below, so a success produces a single
					// call.
					return;
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					if (isr != null) {
						try {
							isr.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				callback.onComplete(null);
				CommonUtils.LOGD("download " + url + " fail, cost " + (SystemClock.elapsedRealtime() - startTime) + "ms");
			}

		}).start();
		return;
	}
	
	// Arguments are read as name, value pairs: ("a","1","b","2") posts a=1&b=2 in UTF-8. An odd
	// count throws when the last value is read, and the catch-all turns that into null. The result
	// is the first line of a 200 reply, or null otherwise.
	static public String submitPost(String url, String... nameValuePairs) {
		String result = null;
		
		try {
			HttpPost httpRequest = new HttpPost(url);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			if (nameValuePairs != null) {
				for (int i = 0; i < nameValuePairs.length; i+=2) {
					params.add(new BasicNameValuePair(nameValuePairs[i], nameValuePairs[i + 1]));
				}
			}
			
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			// NO_ASYNC_TASK gives a DefaultHttpClient with the 10 s connect and socket timeouts.
			HttpResponse httpResponse = getHttpClient(Mode.NO_ASYNC_TASK).execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				if (is != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					result = br.readLine();
					br.close();
				}
			} else {
				CommonUtils.LOGD("Error Response" + httpResponse.getStatusLine().toString());
			}

		} catch (Exception e) {
		}		
		return result;
	}
	
	// Same as the varargs form but takes a ready-made list; any exception, including a null list,
	// gives null.
	static public String submitPost(String url, List<BasicNameValuePair> params) {
		String result = null;
		
		try {
			HttpPost httpRequest = new HttpPost(url);
			
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = getHttpClient(Mode.NO_ASYNC_TASK).execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = httpResponse.getEntity().getContent();
				if (is != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					result = br.readLine();
					br.close();
				}
			} else {
				CommonUtils.LOGD("Error Response" + httpResponse.getStatusLine().toString());
			}

		} catch (Exception e) {
		}		
		return result;
	}
	
	// Hands the transfer to the system DownloadManager over Wi-Fi or mobile data, hidden from the
	// downloads UI. The destination is the value of FileHelper.getFileName(filePath) in the app's
	// external files directory; that same value is passed to notifyService.
	public static void downloadToDiskBackground(Context context, String url, String filePath) {
		CommonUtils.LOGD("Url=" + url + ",filename=" + filePath);
		DownloadManager dm = (DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		req.setVisibleInDownloadsUi(false);
		req.setDestinationInExternalFilesDir(context, null, FileHelper.getFileName(filePath));
		dm.enqueue(req);
		
		IntentHelper.notifyService(context, FileHelper.getFileName(filePath));
	}
	
	// Records size / seconds; 500000 bytes in 2000 ms gives 250000 bytes per second. Samples with
	// zero time or 100 bytes or less are dropped. Once five samples are held, the oldest is
	// removed before a new one is added.
	static synchronized private void setDownloadSpeed(long size, long timems) {
		float secs = timems / 1000.0f;
		
		if (secs > 0.0 && size > 100) {
			if (mDownloadSpeed == null) {
				mDownloadSpeed = new ArrayList<Float>();
			}
			if (mDownloadSpeed.size() > 4) {
				mDownloadSpeed.remove(0);
			}
			mDownloadSpeed.add(new Float(size / secs));
		}
	}
	
	// A plain mean of the stored samples in bytes per second, or 0 when none has been recorded.
	static synchronized public float getDownloadSpeed() {
		if (mDownloadSpeed != null && mDownloadSpeed.size() > 0) {
			float total = 0;
			for (int i = 0; i < mDownloadSpeed.size(); i++) {
				total += mDownloadSpeed.get(i);
			}
			return total / mDownloadSpeed.size();
		} else {
			return 0.0f;
		}
	}

	static public void enqueueDownloadItem(Context context) {
	}
	
	// The context is registered with VersionManager before the service action starts.
	static public void downloadVersionList(Context context) {
		VersionManager.getInstance().setStartDownloadActivity(context);
		DownloadService.start(context, "UPDATE_VERSION");
	}

	static public void downloadVersionListCompleted(Context context) {
		DownloadService.start(context, "UPDATE_VERSION_COMPLETED");
	}
	
	static public void downloadByKey(Context context, String key) {
		DownloadService.start(context, "DOWNLOAD_BY_KEY", key);
	}
	
	static public void startDownloadProgress(Context context) {
		DownloadService.start(context, "DOWNLOAD_PROGRESS");
	}
	
	static public void startBackgroundDownloadVersionFiles(Context context) {
		DownloadService.start(context, "DOWNLOAD_VERSION_FILE_BACKGROUND");
	}
	
	// Queues the transfer with FileDownloadManager instead of downloading on the calling thread.
	static public void addBackgroundDownload(Context context, String url, String path, DownloadCallback callback) {
		FileDownloadManager.getInstance().add(context, new RemoteFileInfo(url, path, true), callback);
	}
	
	// increase download count of web
	static public void startGrowDownCount(Context context, int id) {
		// The id travels to the service under the "extra_id" key, as it does for the hit count
		// below.
		DownloadService.start(context, "DOWNCOUNT_GROW", "extra_id", id);
	}
	
	// increase hit count of web
	static public void startGrowHitCount(Context context, int id) {
		DownloadService.start(context, "HITCOUNT_GROW", "extra_id", id);
	}
}
