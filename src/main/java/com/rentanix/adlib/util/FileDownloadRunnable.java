/*
 * Downloads one URL into a file on whichever thread runs it, replacing any existing content. It
 * reports through an optional Handler: an empty message 4 after the whole body is written, or -4
 * after any exception, which is also passed to the logger.
 */
package com.rentanix.adlib.util;

import android.os.Handler;

import com.rentanix.adlib.platform.AdConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class FileDownloadRunnable implements Runnable {
	
	final FileDownloader downloader;
	private final String url;
	private final String filePath;
	private final Handler handler;
	
	public FileDownloadRunnable(FileDownloader downloader, String url, String filePath, Handler handler) {
		this.downloader = downloader;
		this.url = url;
		this.filePath = filePath;
		this.handler = handler;
	}

	@Override
	public final void run() {
		
		try {
			URL u = new URL(url);
            URLConnection conn = u.openConnection();
            
            // 연결 및 읽기 시간 초과 설정
			conn.setConnectTimeout(AdConstants.RESOURCE_CONNECTION_TIMEOUT);
			conn.setReadTimeout(AdConstants.RESOURCE_READ_TIMEOUT);
			
			// Opening the stream performs the request, so the connect and read timeouts must be
			// set before this call to take effect.
			InputStream is = conn.getInputStream();
			
			if (is == null) {
				throw new RuntimeException("imputStream is null");
			}
			
			File rc = new File(filePath);
			// createNewFile does nothing if the file already exists; the FileOutputStream below
			// truncates it either way.
			rc.createNewFile();
			
			FileOutputStream out = new FileOutputStream(rc);
			
			byte[] buffer = new byte[1024];
			
			int readLen = 0;
			
			while ((readLen = is.read(buffer)) != -1) {
				out.write(buffer, 0, readLen);
			}
			out.close();
			is.close();
			
			if( handler != null ) {
				handler.sendEmptyMessage(4);
			}
		
		} catch (Exception e) {
			LogUtil.getInstance().logException(this.getClass(), e);
			if( handler != null ) {
				handler.sendEmptyMessage(-4);
			}
		}
	}

}
