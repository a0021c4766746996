/*
 * Process-wide logger over android.util.Log with two switches, both off at first: logEnabled gates
 * logInfo, logDebug, logError, logException and dumpViewTree, while debugEnabled gates
 * logDebugMode, logErrorMode and logDebugException. setUser can turn both switches on, and
 * setDebug sets only the second. The tag is tagName plus <class name> when displayClassName is set
 * and a class is given; otherwise it is tagName, an underscore and the SDK version. Any exception
 * while logging is caught and logged under the bare tag.
 */
package com.rentanix.adlib.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.rentanix.adlib.platform.AdConstants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LogUtil {
	private static LogUtil instance = null;
	private String tagName = "ADLIB_SDK";
	private boolean logEnabled = false;
	private boolean debugEnabled = false;
	private boolean displayClassName = false;
    
	/**
	 * Created lazily on first use and shared by every caller.
	 */
	public static LogUtil getInstance() {
    	
        if (instance == null) {
            instance = new LogUtil();
        }
        
        return instance;
    }
	
	/**
	 * Enables both switches only when the uppercase MD5 hex of user matches a fixed digest; a
	 * mismatch, or an exception such as the one from a null user, turns logEnabled off and leaves
	 * debugEnabled as it was.
	 */
	public void setUser(String user) {
				
		try {
			String encodedStr = LogUtil.md5Hex(user);
			if(encodedStr.equals("39CBF70D78B17A3619E7028066B294C8")) {
				logEnabled = true;
				debugEnabled = true;
				return ;
			} else {
				logEnabled = false;
				return ;
			}			
		} catch(Exception e) {
			
		}				
		logEnabled = false;
		return ;
	}
	
	public void setDebug(boolean debug) {		
		this.debugEnabled = debug;		
	}
	
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}	
	
	public void setDisplayClassName(boolean displayClassName) {
		this.displayClassName = displayClassName;
	}	
	

	final public void logInfo(Class<?> modClass, String str) {
		if (!logEnabled) {
			return;
		}		
		try {
			if (this.displayClassName && modClass != null) {
				String tagWithClass = tagName + "<" + modClass.getName() + ">";
				Log.i(tagWithClass, str);
			} else {
				String tagWithVer = this.tagName + "_" + AdConstants.ADLIB_SDK_VERSION;
				Log.i(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, "error : " + e.getMessage());
		}
	}
	
	final public void logDebug(Class<?> modClass, String str) {
		if (!logEnabled) {
			return;
		}
		try {
			if (modClass != null && this.displayClassName) {
				String tagWithClass = tagName + "<" + modClass.getName() + ">";
				Log.d(tagWithClass, str);				
			} else {
				String tagWithVer = this.tagName + "_" + AdConstants.ADLIB_SDK_VERSION;
				Log.d(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, "error : " + e.getMessage());
		}
	}

	final public void logError(Class<?> modClass, String str) {
		if (!logEnabled) {
			return;
		}
		try {
			if (modClass != null && this.displayClassName) {
				String tagWithClass = tagName + "<" + modClass.getName() + ">";
				Log.e(tagWithClass, str);				
			} else {
				String tagWithVer = this.tagName + "_" + AdConstants.ADLIB_SDK_VERSION;
				Log.e(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, "error : " + e.getMessage());
		}
	}
	
	/**
	 * With class names on, only the exception and its message are logged; otherwise the full stack
	 * trace follows, one frame per line.
	 */
	final public void logException(Class<?> modClass, Exception e) {
		if (!logEnabled) {
			return;
		}
		try {
			if (this.displayClassName && modClass != null) {
				String tagWithClass = tagName + "<" + modClass.getName() + ">";
				Log.e(tagWithClass, "e:" + e.toString() + ", msg:" + e.getMessage());				
			} else {
				String tagWithVer = this.tagName + "_" + AdConstants.ADLIB_SDK_VERSION;
				Log.e(tagWithVer, "e:" + e.toString() + "\n" + stackTraceToString(e.getStackTrace()));
			}
		} catch (Exception inner) {
			Log.e(tagName, "error : " + inner.getMessage());
		}
		
	} 

	
	/**
	 * Unlike logDebug, this ignores logEnabled and depends only on debugEnabled.
	 */
	final public void logDebugMode(Class<?> modClass, String str) {
		if (!debugEnabled) {
			return;
		}		
		try {
			if (this.displayClassName && modClass != null) {
				String tagWithClass = tagName + "<" + modClass.getName() + ">";
				Log.d(tagWithClass, str);				
			} else {
				String tagWithVer = this.tagName + "_" + AdConstants.ADLIB_SDK_VERSION;
				Log.d(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, "error : " + e.getMessage());
		}
	}

	final public void logErrorMode(Class<?> modClass, String str) {
		if (!debugEnabled) {
			return;
		}
		try {
			if (this.displayClassName && modClass != null) {
				String tagWithClass = tagName + "<" + modClass.getName() + ">";
				Log.e(tagWithClass, str);				
			} else {
				String tagWithVer = this.tagName + "_" + AdConstants.ADLIB_SDK_VERSION;
				Log.e(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, "error : " + e.getMessage());
		}
	}
	
	/**
	 * Gives the same output as logException but is gated by debugEnabled.
	 */
	final public void logDebugException(Class<?> modClass, Exception e) {
		if (!debugEnabled) {
			return;
		}
		try {
			if (this.displayClassName && modClass != null) {
				String tagWithClass = tagName + "<" + modClass.getName() + ">";
				Log.e(tagWithClass, "e:" + e.toString() + ", msg:" + e.getMessage());				
			} else {
				String tagWithVer = this.tagName + "_" + AdConstants.ADLIB_SDK_VERSION;
				Log.e(tagWithVer, "e:" + e.toString() + "\n" + stackTraceToString(e.getStackTrace()));
			}
		} catch (Exception inner) {
			Log.e(tagName, "error : " + inner.getMessage());
		}
		
	}
	
	
	/**
	 * Hashes the string's bytes in the platform charset and returns 32 uppercase hex digits, or an
	 * empty string if MD5 is unavailable.
	 */
	public static String md5Hex(String message) {
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update( message.getBytes(), 0, message.length());
	        byte[] bytes = md.digest();

	        String hexValue = new String();
	        for (int i = 0; i < bytes.length; i++) {
	          int val = bytes[i] & 0xff;
	          // Only the leading zero depends on this test; the next line runs for every byte
	          // despite its indent, so 0x0a gives 0a and 0xab gives ab.
	          if (val <= 0xf)
	            hexValue = hexValue + "0";
	            hexValue = hexValue + Integer.toHexString(val);
	          }
	          // Uppercasing matters because setUser compares against an uppercase digest.
	          return hexValue.toUpperCase();
	    } catch (NoSuchAlgorithmException e) {}
	    return "";
	}
	
	
	/**
	 * Logs every descendant depth first at verbose level; each line is the parent's line plus |
	 * [index/last index] class name and view id, so the second child of a first child reads prefix
	 * | [0/2] LinearLayout 12 | [1/1] TextView -1.
	 */
	final public void dumpViewTree(ViewGroup vg, String prefix) {
		if (!logEnabled) {
			return;
		}
		try {
			for(int i=0; i < vg.getChildCount(); i++ ) {  
				View v = vg.getChildAt(i);
				String tag = prefix + " | " + "[" + i + "/" + (vg.getChildCount() - 1) + "] " + v.getClass().getSimpleName() + " " + v.getId();
				Log.v(tagName, tag);
				if (v instanceof ViewGroup) {
					dumpViewTree((ViewGroup) v, tag);
				}
			}
		} catch (Exception e) {
			Log.e(tagName, "error : " + e.getMessage());
		}
	}
	
	/**
	 * Null gives an empty string; otherwise each frame ends with a newline.
	 */
	private static String stackTraceToString(StackTraceElement[] elements) {
		if (elements == null) {
			return "";
		}
		
    	StringBuilder sb = new StringBuilder();
    	for (StackTraceElement element : elements) {
    		sb.append(element.toString()).append("\n");
    	}
    	return sb.toString();
    }

}
