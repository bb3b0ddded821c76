/*
 * Wraps one MediaRecorder that records microphone audio as raw AMR narrowband at 8000 Hz into a
 * given file, and tracks stop, recording or cancelled in m_status. Start builds and starts a fresh
 * recorder. Stop and Cancel both stop and release it, and they differ only in the state they
 * leave, which callers read through GetState. GetAmplitude reports a level only while recording.
 */
package cn.evvomex.utils;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class AudioRecorder {
	private MediaRecorder m_recorder;
	public static final short REC_STOP = 0;
	public static final short REC_RECORDING = 1;
	public static final short REC_CANCEL = 2;
	
	private final int SAMPLE_RATE_IN_HZ = 8000;
	
	private short m_status;//0:停止  1:录音  2:取消
	
	public AudioRecorder() {
		m_status = REC_STOP;
	}
	
	public short GetState() {
		return m_status;
	}
	
	/**开始录音
	 * @param file : 录音文件存放 */
	public void Start(File file) {
		// A second Start while recording is ignored, so the running recorder is never replaced or
		// leaked.
		if(m_status == REC_RECORDING) return;
		try {
			m_recorder = new MediaRecorder();
			//设置录音的声音来源
			m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			//设置录制的声音的输出格式（必须在声音编码格式之前设置）
			m_recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			//设置声音编码格式 AMR_NB
			m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			//设置音频采样率
			m_recorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
			
			m_recorder.setOutputFile(file.getAbsolutePath());
			
			m_recorder.prepare();
			m_recorder.start();
			m_status = REC_RECORDING;

		} catch (Exception e) {
			e.printStackTrace();
			// Any setup failure tears down the partly built recorder through Stop, leaving
			// m_recorder null and the state REC_STOP.
			this.Stop();
		}
	}
	
	/**停止录音*/
	public void Stop() {
		Log.i("RECORD", "RECORD   m_recorder.stop()");
		if (m_recorder != null) {  
			try {
				// stop() can throw, for example when called too soon after start. The catch lets
				// release() still run.
				m_recorder.stop();  //停止录音
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_recorder.release();

			m_recorder = null;  
        }
		m_status = REC_STOP;
	}
	
	/** 取消录音 */
	public void Cancel() {
		Log.i("RECORD", "RECORD   m_recorder.cancel()");
		if (m_recorder != null) {  
			try {
				m_recorder.stop();  //停止录音
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_recorder.release();

			m_recorder = null;  
        }
        
        m_status = REC_CANCEL;
	}
	
	/** 获取录音音量 */
	public double GetAmplitude() {
		// getMaxAmplitude gives the peak since the previous call. Outside recording, or if it
		// throws, the result is 0.
		if (m_status == REC_RECORDING && m_recorder != null) {
			try {
				return m_recorder.getMaxAmplitude();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return 0;
	}

}
