package com.rentanix.adlib.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LogUtil {
	private static LogUtil instance = null;
	private String tagName = "ADLIB_SDK";
	private boolean logEnabled = false;
	private boolean debugEnabled = false;
	private boolean displayClassName = false;
    
	public static LogUtil getInstance() {
    	
        if (instance == null) {
            instance = new LogUtil();
        }
        
        return instance;
    }
	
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
				String tagWithClass = new StringBuilder().append(tagName).append("<").append(modClass.getName()).append(">").toString();
				Log.i(tagWithClass, str);
			} else {
				String tagWithVer = new StringBuilder().append(this.tagName).append("_").append("4.304").toString();
				Log.i(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, new StringBuilder().append("error : ").append(e.getMessage()).toString());
		}
	}
	
	final public void logDebug(Class<?> modClass, String str) {
		if (!logEnabled) {
			return;
		}
		try {
			if (modClass != null && this.displayClassName) {
				String tagWithClass = new StringBuilder().append(tagName).append("<").append(modClass.getName()).append(">").toString();
				Log.d(tagWithClass, str);				
			} else {
				String tagWithVer = new StringBuilder().append(this.tagName).append("_").append("4.304").toString();
				Log.d(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, new StringBuilder().append("error : ").append(e.getMessage()).toString());
		}
	}

	final public void logError(Class<?> modClass, String str) {
		if (!logEnabled) {
			return;
		}
		try {
			if (modClass != null && this.displayClassName) {
				String tagWithClass = new StringBuilder().append(tagName).append("<").append(modClass.getName()).append(">").toString();
				Log.e(tagWithClass, str);				
			} else {
				String tagWithVer = new StringBuilder().append(this.tagName).append("_").append("4.304").toString();
				Log.e(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, new StringBuilder().append("error : ").append(e.getMessage()).toString());
		}
	}
	
	final public void logException(Class<?> modClass, Exception e) {
		if (!logEnabled) {
			return;
		}
		try {
			if (this.displayClassName && modClass != null) {
				String tagWithClass = new StringBuilder().append(tagName).append("<").append(modClass.getName()).append(">").toString();
				Log.e(tagWithClass, new StringBuilder().append("e:").append(e.toString()).append(", msg:").append(e.getMessage()).toString());				
			} else {
				String tagWithVer = new StringBuilder().append(this.tagName).append("_").append("4.304").toString();
				Log.e(tagWithVer, new StringBuilder().append("e:").append(e.toString()).append("\n").append(stackTraceToString(e.getStackTrace())).toString());
			}
		} catch (Exception inner) {
			Log.e(tagName, new StringBuilder().append("error : ").append(inner.getMessage()).toString());
		}
		
	} 

	
	final public void logDebugMode(Class<?> modClass, String str) {
		if (!debugEnabled) {
			return;
		}		
		try {
			if (this.displayClassName && modClass != null) {
				String tagWithClass = new StringBuilder().append(tagName).append("<").append(modClass.getName()).append(">").toString();
				Log.d(tagWithClass, str);				
			} else {
				String tagWithVer = new StringBuilder().append(this.tagName).append("_").append("4.304").toString();
				Log.d(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, new StringBuilder().append("error : ").append(e.getMessage()).toString());
		}
	}

	final public void logErrorMode(Class<?> modClass, String str) {
		if (!debugEnabled) {
			return;
		}
		try {
			if (this.displayClassName && modClass != null) {
				String tagWithClass = new StringBuilder().append(tagName).append("<").append(modClass.getName()).append(">").toString();
				Log.e(tagWithClass, str);				
			} else {
				String tagWithVer = new StringBuilder().append(this.tagName).append("_").append("4.304").toString();
				Log.e(tagWithVer, str);
			}
		} catch (Exception e) {
			Log.e(tagName, new StringBuilder().append("error : ").append(e.getMessage()).toString());
		}
	}
	
	final public void logDebugException(Class<?> modClass, Exception e) {
		if (!debugEnabled) {
			return;
		}
		try {
			if (this.displayClassName && modClass != null) {
				String tagWithClass = new StringBuilder().append(tagName).append("<").append(modClass.getName()).append(">").toString();
				Log.e(tagWithClass, new StringBuilder().append("e:").append(e.toString()).append(", msg:").append(e.getMessage()).toString());				
			} else {
				String tagWithVer = new StringBuilder().append(this.tagName).append("_").append("4.304").toString();
				Log.e(tagWithVer, new StringBuilder().append("e:").append(e.toString()).append("\n").append(stackTraceToString(e.getStackTrace())).toString());
			}
		} catch (Exception inner) {
			Log.e(tagName, new StringBuilder().append("error : ").append(inner.getMessage()).toString());
		}
		
	}
	
	
	public static String md5Hex(String message) {
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update( message.getBytes(), 0, message.length());
	        byte[] bytes = md.digest();

	        String hexValue = new String();
	        for (int i = 0; i < bytes.length; i++) {
	          int val = bytes[i] & 0xff;
	          if (val <= 0xf)
	            hexValue = hexValue + "0";
	            hexValue = hexValue + Integer.toHexString(val);
	          }
	          return hexValue.toUpperCase();
	    } catch (NoSuchAlgorithmException e) {}
	    return "";
	}
	
	
	final public void dumpViewTree(ViewGroup vg, String prefix) {
		if (!logEnabled) {
			return;
		}
		try {
			for(int i=0; i < vg.getChildCount(); i++ ) {  
				View v = (View) vg.getChildAt(i);
				String tag = new StringBuilder().append(prefix).append(" | ").append("[").append(i).append("/").append(vg.getChildCount()-1).append("] ").append(v.getClass().getSimpleName()).append(" ").append(v.getId()).toString();
				Log.v(tagName, tag);
				if (v instanceof ViewGroup) {
					dumpViewTree((ViewGroup) v, tag);
				}
			}
		} catch (Exception e) {
			Log.e(tagName, new StringBuilder().append("error : ").append(e.getMessage()).toString());
		}
	}
	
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
