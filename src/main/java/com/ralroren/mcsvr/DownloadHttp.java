/*
 * Downloads a queued list of URLs to files one after another on a background thread, reporting
 * through an optional DownloadListener. AddDownload() fills the list and startDownload() spawns
 * the worker, which calls downloadFile() for each item. While it runs, it updates
 * m_curDownloadIndex, m_downloadState and m_progress for polling. Listener callbacks can halt the
 * sequence by returning false, and stopDownload() sets m_isStop and waits for the worker to leave.
 * The list is emptied when the worker exits, so each run consumes exactly what was queued before
 * it.
 */
package com.ralroren.mcsvr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

//Http实现多个文件下载传输
public class DownloadHttp {
	
	public static interface DownloadListener
	{
		/**下载进度
		 * @param f 进度0-1
		 */
		public void onProgress(float f,int downloadIndex,int downloadCount);	
		/**单个文件下载完毕
		 * @param url 源
		 * @param saveFile 存储位置
		 * @return true 继续下载下一个 false 停止下载
		 */
		public boolean onDownloadFinish(String url,String saveFile);
		/**单个文件下载失败
		 * @param url 源
		 * @param saveFile 存储位置
		 * @return true 继续下载下一个 false 停止下载
		 */
		public boolean onDownloadFailed(String url,String saveFile);
		/**下载线程退出
		 * @param isDownloadAll  是否全部下载完毕
		 */
		public void onDownloadEnd(boolean isDownloadAll);
	}

	
	private DownloadListener m_downloadListener = null;
	public void setDownloadListener(DownloadListener l)
	{
		m_downloadListener = l;
	}
	//下载项
	public class DownloadItem
	{
		public String url;
		public String savefile;
	}
	private List<DownloadItem> m_list = new ArrayList<DownloadItem>();
	public void clearDownload()
	{
		// Acts only while a run is active; then it stops the worker and empties the queue.
		if(m_isruning)
		{
			stopDownload();
			m_list.clear();
		}
	}
	public void AddDownload(String u, String s) {
		DownloadItem item = new DownloadItem();
		item.savefile = s;
		item.url = u;
		m_list.add(item);
	}
	private boolean m_isStop = false;
	private boolean m_isruning = false;
	private int m_curDownloadIndex = -1;
	private int m_downloadState = 0;	//1:下载中 2:下载成功 3:被停止 4:下载失败
	float	m_progress = 0;
	
	public void stopDownload()
	{
		this.m_isStop = true;
		// Polls 50 times at 50 ms, so the caller waits at most about 2.5 seconds for the worker to
		// notice m_isStop.
		for(int i=0;i< 50;i++)
		{
			try {
				Thread.currentThread().sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(m_isruning == false)
				break;
		}
	}
	
	public int getDownloadIndex()
	{
		return m_curDownloadIndex;
	}
	public int getDownloadCount()
	{
		return m_list.size();
	}
	//是否已停止下载、下载成功、下载失败
	public int getDownloadState()
	{
		return m_downloadState;
	}
	//获取当前文件的下载进度 0-1
	public float getProgress()
	{
		return m_progress;
	}
	
	public boolean startDownload()
	{
		// Cleared before the thread starts, so a previous stop doesn't cancel the new run.
		m_isStop = false;
		//启动线程执行下载动作
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				m_isruning = true;
				m_curDownloadIndex = -1;
				m_downloadState = 1;
				int i = 0;
				boolean ok = true;
				for(i=0;i<m_list.size();i++)
				{		
					if(m_isStop)
						break;
					m_curDownloadIndex = i;
					DownloadItem item = m_list.get(i);
					ok = downloadFile(item.url,item.savefile);
					if(m_isStop)
						break;
					if(m_downloadListener != null)
					{
						// With a listener, a failure stops the run with state 4 only if
						// onDownloadFailed() returns false; returning true moves on to the next
						// item.
						if(ok == false)
							if(m_downloadListener.onDownloadFailed(item.url, item.savefile) == false)
							{
								m_downloadState = 4;
								m_isStop = true;
							}
						if(ok)
							if(m_downloadListener.onDownloadFinish(item.url, item.savefile) == false)
								m_isStop=true;
					}
					else
					{
						// Without a listener, the first failed file ends the run with state 4.
						if(ok == false)
						{
							m_downloadState = 4;
							break;
						}
					}
				}
				// A stop not caused by failure, such as onDownloadFinish() returning false or
				// stopDownload(), yields 3; a run still at 1 yields 2, even if some failures were
				// skipped.
				if(m_isStop && m_downloadState != 4)
				{
					m_downloadState = 3;
				}
				else if(m_downloadState == 1)
				{
					m_downloadState = 2;
				}
				if(m_downloadListener != null)
					m_downloadListener.onDownloadEnd(m_downloadState==2);

				System.out.println("exit download");
				// Cleared before m_isruning drops, so a stopDownload() waiter sees an empty list
				// once it returns.
				m_list.clear();
				
				m_isruning = false;
				
			}
		}).start();
		return true;
	}
	
	public boolean IsRunning()
	{
		return m_isruning;
	}
	
	public boolean downloadFile(String url,String savefile)
	{
		if( savefile==null|| savefile.length()==0)
			return false;
		try {
			System.out.println("down:" + url);
			URL myFileUrl = null;
			myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			// Waits 6 seconds to connect; only HTTP 200 is treated as success.
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			try
			{
				conn.connect();
			}catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
			
			int ret = conn.getResponseCode();
			if (ret == 200) {			
				// 取数据
				int fileLength = conn.getContentLength();
				if(fileLength <= 0)
					fileLength = 100000;	//big size
				File file = new File(savefile);
				if(file.exists() == false)
					System.out.println("d9:not found " + savefile);
				InputStream is = conn.getInputStream();
				try {
				System.out.println("d9: new file" + savefile);
				
				file.createNewFile();
				System.out.println("d9:b");
				OutputStream os = new FileOutputStream(file);								
				try {
				// Reads in 512 KB chunks.
				byte[] buf = new byte[1024*256*2];
				int len = 0;
				int totalLength = 0;
				int totalLength4report = 0;
				m_progress = 0;
				if(m_downloadListener != null)
					m_downloadListener.onProgress(m_progress,m_curDownloadIndex,m_list.size());
				// A stop ends the loop early and leaves a partial file behind; the m_isStop check
				// below then returns false.
				while (!m_isStop && (len = is.read(buf)) >= 0) {
					totalLength += len;
					totalLength4report += len;
					// Progress is reported only after more than 200000 new bytes, e.g. 250000 of
					// 1000000 reports 0.25.
					if(totalLength4report > 200000)
					{
						m_progress = (float)totalLength/fileLength;
						if(m_downloadListener != null)
							m_downloadListener.onProgress(m_progress,m_curDownloadIndex,m_list.size());
						totalLength4report = 0;
					}
					os.write(buf, 0, len);
				}

				} finally {
				os.close();
				}
				} finally {
				is.close();
				}
				if(m_isStop)
					return false;
				//下载完毕!
				m_progress = 1;
				if(m_downloadListener != null)
					m_downloadListener.onProgress(m_progress,m_curDownloadIndex,m_list.size());
				return true;
			} else {
				System.out.println("HTTP ERROR:" + ret);
				return false;
			}

		}
		catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
