/*
 * Defines the ad-type, layout and menu enums, plus a lazily created shared instance that reads
 * boolean flags from a private SharedPreferences file and can delete a file tree. readPreference
 * returns false for a null context, a missing key, or any exception, which it logs.
 */
package kr.co.dravibex;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentanix.adlib.util.LogUtil;

import java.io.File;

public final class DravibexConfig {

	public enum DravibexType { ICON, BANNER, INTERSTITIAL, INTRO, HOME_SECTION, VIRTUAL, LOADING, INTERSTITIAL_OLD };

	public enum ContentMode { FULL, ICON, BANNER, VIRTUAL };

	public enum IconAlign { LEFT, RIGHT };

	public enum BannerAlign { TOP, CENTER, BOTTOM };

	public enum VRAlign {
        /**
         * DEFAULT carries the same code "BR" as BOTTOM_RIGHT, so getValue cannot tell the two
         * apart.
         */
        DEFAULT("BR"),          //기본 오른쪽 하단
		TOP_LEFT("TL"),         //상단 좌측
		TOP_CENTER("TC"),       //상단 중앙
		TOP_RIGHT("TR"),        //상단 우측
		MIDDLE_LEFT("ML"),      //중단 좌측
		MIDDLE_CENTER("MC"),    //중단 중앙
		MIDDLE_RIGHT("MR"),     //중단 우측
		BOTTOM_LEFT("BL"),      //하단 좌측
		BOTTOM_CENTER("BC"),    //하단 중앙
		BOTTOM_RIGHT("BR");     //하단 우측

		private String value;

		VRAlign(String value) {
			this.value = value;
		}

		public final String getValue() {
			return this.value;
		}
	}

	public enum MenuState {
		ALL,            //모두 보이게
		CLOSE_ONLY,     //확장메뉴 닫기만 보이게
		CLOSE_EXCEPT,   //특정 메뉴 제외하고 숨기기
		DISABLE         //메뉴 없애기
	}

	private final String prefsName = "dravibexPref";

	private static DravibexConfig instance;

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized DravibexConfig getInstance()
	{
		if( instance == null )
			instance = new DravibexConfig();
		return instance;

	}

	/**
	 * Deletes children before their directory; the first failed deletion stops the walk and
	 * returns false, leaving anything already deleted gone.
	 */
	final boolean deleteRecursively(File f) {
	    if (f.isDirectory()) {
	        for (String child : f.list()) {
	            if (!deleteRecursively(new File(f, child)))
	                return false;
	        }
	    }
	    return f.delete();
	}

	public final boolean readPreference(Context context, String key) {
		try
		{
			synchronized(this){
				if( context == null ) return false;

				SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				return pref.getBoolean(key, false);
			}
		}
		catch( Exception e )
		{
			LogUtil.getInstance().logException(getClass(), e);
		}

		return false;
	}
}
