package kr.co.dravibex;

public final class DravibexConstans {
	
    public static enum EngineFile {

        /**
         * Each entry pairs an engine file name with an expected size in bytes. getFileSize matches
         * by name suffix.
         */
        SO_32("libtridadrra1126.so", 3109756),		// 32비트
        SO_64("libtridadrra1126_64.so", 5788328),	// 64비트
        LUA_COMMON("_TriDCommon.lua", 357013),
        LUA_DYNAMIC("_TriDDynamicData.lua", 2201),
        LUA_STARTUP("_TriDStartup.lua", 555),
        LUA_JSON("json.lua", 18296);

	    private final String name;
	    private final long size;

	    EngineFile(String name, long size) {
	        this.name = name;
	        this.size = size;
	    }

	    public final String getName() {
	        return this.name;
	    }

	    public final long getSize() {
	        return this.size;
	    }
	    
	    /**
	     * Matches when an entry's name ends with the given string, and the last match in
	     * declaration order wins. It returns 0 when nothing matches, so 0 means the file is
	     * unknown. For example, "json.lua" gives 18296.
	     */
	    public static long getFileSize(String name){
	    	long size = 0;
	    	
	    	for(EngineFile file : EngineFile.values()){
	    		if(file.getName().endsWith(name)) size = file.getSize();
	    	}	    	
	    	return size;
	    }

	}    
    
    /*
	 * 
	 * 광고 타입
	 * 
	 */	
	public static enum DravibexType {
		/**
		 * The value is the type string used for the ad. Several full-screen types share "FULL", so
		 * the value does not identify the enum constant uniquely.
		 */
		ICON("ICON"),
		BANNER("BANNER"),
		INTERSTITIAL("FULL"),
		INTRO("FULL"),
		HOME_SECTION("FULL"),
		VIRTUAL("VIRTUAL"),
		LOADING("FULL"),
		INTERSTITIAL_OLD("FULL");
		
		private String value;
		DravibexType(String value) { this.value = value; }
		public final String getValue () { return this.value; }		
	};

	public static enum IconAlign {
		LEFT,
		RIGHT
	}
	
	public static enum BannerAlign {
		TOP,
		CENTER,
		BOTTOM
	}
	
	/*
	 * 
	 * 엔진 시작 상태
	 * 
	 */
	public static enum EngineStatus {
		READY,
		ERROR
	}
	
	
	/**
	 * Values repeat across groups: "1" is LOADING_REQUEST, ERROR_DLL_1 and GYRO_START. Compare
	 * constants, not values. code is never assigned here, so getCode() returns 0.
	 */
	public static enum ContentsEvent {
		LOADING_REQUEST("1"),
		LOADING_COMPLETE("2"), 						// 콘텐츠 로딩 완료
		PLAY_REQUEST("3"), 							// 콘텐츠 실행
		PLAY_COMPLETE("4"),
		REPLAY("5"), 								// 다시하기 선택함
		FORCE_CLOSE_NO_ENGINE("6"), 				// 엔진 로딩 오류
		FORCE_CLOSE_CONTENTS_ERROR("7"), 			// 컨텐츠 로딩 오류
		CONTENTS_CLOSE("8"), 						// 광고 닫기
		FORCE_CLOSE_ENGINE_ERROR("9"), 				// 엔진 실행 오류
		CONTENTS_EXPAND_START("10"), 				// 매체 전환 시작
		CONTENTS_EXPAND_COMPLETE("11"), 			// 매체 전환 완료
		/**
		 * Starts empty; setValue overwrites it at runtime. Because enum constants are shared, the
		 * change is visible to every user of CONTENTS_ACTION.
		 */
		CONTENTS_ACTION(""), 						// 사용자의 입력에 의해 반응하는 3D 오브젝트 입력 상태 반환. 실제 값은 Action 정보 입력됨.
		CLOSE_BUTTON("0"),							// 광고 닫기	
		ERROR_DLL_1("1"),							// SO 로딩 실패	
		ERROR_DLL_2("2"),							// SO 메서드 명 오류	
		ERROR_DLL_3("3"),							// SO 파일 절대경로 오류	
		ERROR_DLL_4("4"),							// 확장팩 다운로드 실패	
		ERROR_DLL_9("9"),							// 단말 버전 오류	
		ERROR_UNSUPPORTED_OPENGL("20"),						// OpenGL 지원안함
		GYRO_START("1"),							// GYRO 컨트롤 시작	
		GYRO_STOP("2"),								// GYRO 컨트롤 종료	
		MIC_START("3"),								// MIC 컨트롤 시작	
		MIC_STOP("4"),								// MIC 컨트롤 종료	
		GYRO_ERROR("5"),							// GYRO 컨트롤 에러	
		MIC_ERROR("6"),								// MIC 컨트롤 에러	
		VR_START("7"),								// VR 시작	
		VR_STOP("8"),								// VR 종료	
		VR_ERROR("9");								// VR 에러	
		
		private String value;
		private int code;
		
		ContentsEvent(String value) { this.value = value; }
		
		public final int getCode () { return code; }
		public final String getValue () { return value; }
		public final void setValue (String value) { this.value = value; }
		
	}
	
	public static enum AdStatus {
		STARTED,
		FINISHED,
		TERMINATED
	}
	
	public static enum AdEvent {
		CLICKED,
		CLOSED,
		CLEARED,
		FORCED_CLOSE
	}
	
	public static enum MenuState {
		ALL,
		CLOSE_ONLY,
		CLOSE_EXCEPT,
		DISABLE
	}	

	
	public static enum VRAlign {
		/**
		 * DEFAULT has the same value as BOTTOM_RIGHT.
		 */
		DEFAULT("BR"),
		TOP_LEFT("TL"),
		TOP_CENTER("TC"),
		TOP_RIGHT("TR"),
		MIDDLE_LEFT("ML"),
		MIDDLE_CENTER("MC"),
		MIDDLE_RIGHT("MR"),	
		BOTTOM_LEFT("BL"),
		BOTTOM_CENTER("BC"),
		BOTTOM_RIGHT("BR");
		
		private String value;
		VRAlign(String value) { this.value = value; }
		public final String getValue () { return this.value; }		
	}	
	

}
