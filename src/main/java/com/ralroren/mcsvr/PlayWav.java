/*
 * Plays a PCM WAV file by streaming its bytes into an AudioTrack from a background thread. play
 * reads the header, builds a streaming track with the minimum buffer size, and starts a thread.
 * The thread seeks past the header and copies chunks until end of file, a stop or an I/O error. At
 * end of file or error it releases the track and calls the completion listener. stop, pause and
 * resume set volatile flags the thread polls. crPlay guards creating, stopping and releasing
 * audioTrack.
 */
package com.ralroren.mcsvr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PlayWav {
 
    
	 /**
	  * Set true by the playback thread, and false when the file ends or reading fails.
	  */
	 private volatile boolean playing = false;
	 private volatile boolean mIsPause=false;
	 private AudioTrack audioTrack;
	 private volatile boolean mIsStop=false;
	 private Object crPlay=new Object();
	 interface OnCompletionListener{
		  void onCompletion(PlayWav mp);
	 }
	 OnCompletionListener mOnCompletionListener=null;
	 /**
	  * Stored so the volume can be applied when the playback thread starts the track.
	  */
	 float mVolume1=1.0f,mVolume2=2.0f;
	 void setOnCompletionListener(OnCompletionListener a){
		 this.mOnCompletionListener=a;
	 }
	 boolean  isPlaying(){
		 return this.playing;
	 }
	/**
	 * @param filepath wav 文件名
	 */
	public  boolean play(String filepath) 
    {
       // Returns false if the file cannot be opened, the header gives an unsupported format, or
       // the track cannot be built. True only means the playback thread was started.
       final RandomAccessFile finalFile;

		final AudioParams params ;
      try {
		  finalFile = new RandomAccessFile(filepath, "r");
		  try {
			  params  = readWavHeader(finalFile);
		  } catch (Exception e) {
			  // Closes the file before rethrowing, so a bad header does not leave the handle open.
			  closeQuietly(finalFile);
			  throw e;
		  }
      } catch (Exception e) {
         
         e.printStackTrace();
         return (false);
      };
       
      if(params == null){
          return false;
	  }
	  // Clears the flag so an earlier stop does not end this new playback at once.
	  mIsStop=false;
      // 音频采样率
      final int simpleRate=params.simpleRate;

      int outChannelConfig=params.getOutChannelConfig();//输出声道配置
      //8BIT或者16BIT
      int encodingFormat=params.getEncodingFormat();

      // 最小缓存区
      final int minBufSize = AudioTrack.getMinBufferSize(simpleRate,
            outChannelConfig, encodingFormat);


	  synchronized (crPlay) {
		  try {
			  audioTrack = new AudioTrack(
					  AudioManager.STREAM_MUSIC,
					  simpleRate,
					  outChannelConfig,
					  encodingFormat,
					  minBufSize, AudioTrack.MODE_STREAM);//音频数据以流模式写入
		  } catch (Exception e) {
			  e.printStackTrace();
			  closeQuietly(finalFile);
			  return false;
		  }
	  }
      //播放线程
      new Thread()
      {
         // 音频数据
         byte[] buffer = new byte[minBufSize];

         @Override
         public void run()
         {
            int readSize = 0;
             
            playing = true;
            audioTrack.play();
			  if (audioTrack != null) {
				  audioTrack.setStereoVolume(mVolume1,mVolume2);
			  }
               
                try {
					//前44字节是wav的头文件，之后是原始数据
					finalFile.seek(44);
                  while (playing && !mIsStop) {
					  // While paused the thread polls every 20 ms without reading, so the file
					  // position is kept.
					  if(mIsPause){
						  try {
							  Thread.sleep(20);
						  } catch (InterruptedException e) {
							  e.printStackTrace();
						  }

						  continue;
					  }else {
					 
							 readSize = finalFile.read(buffer);
				  
							// read returns -1 at end of file. The track is then stopped and
							// released under the lock, and playing=false ends the loop. The
							// listener runs on this playback thread.
							if ( readSize > 0) {
								audioTrack.write(buffer, 0, readSize);

							} else {
								finalFile.close();
                                 
								 synchronized (crPlay) {
									 playing = false;
									 audioTrack.stop();
									 audioTrack.release();
									 audioTrack = null;
								 }
								 if(mOnCompletionListener!=null){
									 mOnCompletionListener.onCompletion(PlayWav.this);
								 }
                                
								
							}
						}
					}
                 
                   
                } catch (IOException e) {
                    
                    e.printStackTrace();
                    // Same teardown as at end of file, but with a null check.
                    synchronized (crPlay) {
                        playing = false;
                        if (audioTrack != null) {
                            audioTrack.stop();
                            audioTrack.release();
                            audioTrack = null;
                        }
                    }
                    if(mOnCompletionListener!=null){
                        mOnCompletionListener.onCompletion(PlayWav.this);
                    }
                } finally {
                    // Runs on every exit from the thread. After a stop, the file is closed here,
                    // but the track is only stopped and stays allocated until release.
                    closeQuietly(finalFile);
                }
         }
      }.start();
		return true;
    }
	
	
	/**
	 * Reads the channel count from one byte at offset 22, the sample rate at 24 and the bits per
	 * sample at 34. AudioParams rejects anything other than 1 or 2 channels and 8 or 16 bits.
	 */
	public static AudioParams readWavHeader(RandomAccessFile des) throws IOException {
		des.seek(22);
		byte channel = des.readByte();
		des.seek(24);
		// Little-endian 32-bit value, masked with 0xff so bytes are not sign-extended. Example: 44
		// AC 00 00 gives 0xAC44 = 44100.
		int sample = (des.readByte() & 0xff) | (des.readByte() & 0xff) << 8 | (des.readByte() & 0xff) << 16 | (des.readByte() & 0xff) << 24;
		des.seek(34);
		byte bit = des.readByte();
		return new AudioParams(sample, channel, bit);
	}
	
	
	public void seekTo(int sec){}

	private static void closeQuietly(RandomAccessFile f) {
		try {
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	void release(){
		synchronized (crPlay) {
			if(audioTrack!=null){
				audioTrack.release();
				audioTrack=null;
			}
		}
	 }
	 /**
	  * Sets the flag first so the thread leaves its loop. It then waits 10 ms holding the lock,
	  * and stops the track if playback is still marked as running.
	  */
	 void stop(){
		 this.mIsStop=true;

		synchronized (crPlay) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (playing) {
				if (audioTrack != null) {
					audioTrack.stop();
				}
			}
		}


	}

	/**
	 * The flag stops the thread from reading, and pausing the track holds what it has buffered.
	 */
	void pause(){
		this.mIsPause=true;
		synchronized (crPlay) {
			if(audioTrack!=null){
				audioTrack.pause();
			}
		}
	}

	void resume(){
		this.mIsPause=false;
		synchronized (crPlay) {

			if (audioTrack != null) {
				audioTrack.play();
			}
		}



	}
	/**
	 * left 声道音量，范围从0到1.0
	 * right 声道音量，范围从0到1.0
	 * @param left
	 * @param right
	 */
	public void setVolume(float left, float right) {
		// The values are also stored, so a later play applies them when its thread starts.
		mVolume1=left;
		mVolume2 =right;
		if (audioTrack != null) {

			audioTrack.setStereoVolume(left,right);
		}
	}

	enum Format {
		SINGLE_8_BIT,
		DOUBLE_8_BIT,
		SINGLE_16_BIT,
		DOUBLE_16_BIT
	}
	static class AudioParams {
		private Format format;
		int simpleRate;
		AudioParams(int simpleRate, Format format) {
			this.simpleRate = simpleRate;
			this.format = format;
		}
		AudioParams(int simpleRate, int channelCount, int bits) {
			this.simpleRate = simpleRate;
			set(channelCount, bits);
		}
		int getBits() {
			return this.format == Format.SINGLE_8_BIT || this.format == Format.DOUBLE_8_BIT ? 8 : 16;
		}
		int getEncodingFormat() {
			return this.format == Format.SINGLE_8_BIT || this.format == Format.DOUBLE_8_BIT ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		}
		int getChannelCount() {
			return this.format == Format.SINGLE_8_BIT || this.format == Format.SINGLE_16_BIT ? 1 : 2;
		}
		int getChannelConfig() {
			return this.format == Format.SINGLE_8_BIT || this.format == Format.SINGLE_16_BIT ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		}
		int getOutChannelConfig(){
			return this.format == Format.SINGLE_8_BIT || this.format == Format.SINGLE_16_BIT ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_IN_STEREO;
		}
		/**
		 * Example: a 24-bit or 6-channel file throws IllegalArgumentException, which play catches
		 * and then returns false.
		 */
		void set(int channelCount, int bits) {
			if(channelCount != 1 && channelCount != 2 || bits != 8 && bits != 16)
				throw new IllegalArgumentException(String.format("不支持其它格式 channelCount=%d bits=%d", channelCount, bits));
			if(channelCount == 1)
				this.format = bits == 8 ? Format.SINGLE_8_BIT : Format.SINGLE_16_BIT;
			else
				this.format = bits == 8 ? Format.DOUBLE_8_BIT : Format.DOUBLE_16_BIT;
		}
	}
	 
}
