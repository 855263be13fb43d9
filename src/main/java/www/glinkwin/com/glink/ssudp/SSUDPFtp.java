/*
 * Lists, downloads and uploads files on a remote device over an SSUDPClient. Requests go out
 * through send, and replies arrive through the stream listener registered in the constructor,
 * which dispatches on currentMode. Only one operation runs at a time: lsdir, downLoadFile and
 * uploadFile return -1 unless the mode is idle, and the reply handlers set it back to idle on end
 * or error. Transfer replies carry a token that must equal dn_tokenid or up_tokenid. These
 * counters are static, so all instances share them, and each start or cancel bumps one so that
 * late replies from an older transfer are dropped.
 */
package www.glinkwin.com.glink.ssudp;

import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPFtp {
	private final String TAG = "SSUDPFtp";
	/**
	 * A packet has a 4-byte header word, then 5 bytes of flag byte plus 4-byte token, so file data
	 * starts at offset 9.
	 */
	private final int ftp_flag	= 4;
	private final int ftp_param	= 5;
	private final int ftp_data	= 9;
	private final int ftp_hdsz  = (ftp_flag + ftp_param);
	
	private final int MODE_IDLE 	= 0;
	private final int MODE_LSDIR	= 1;
	private final int MODE_DOWNLOAD	= 2;
	private final int MODE_UPLOAD	= 3;
	
	private int currentMode ;
	private SSUDPClient mClient;

	private static int dn_tokenid;

	private static int up_tokenid;

	public static final int MSG_FILENAME = 80;
	public static final int MSG_LS_FILENAME_OK = 81;
	
	/**
	 * Offsets of a listing entry's fields, counted from the end of the 4-byte header word; the
	 * name starts 20 bytes in, at buffer offset 24.
	 */
	private final int NDSK_FILE_SZ	= 5 * 4;
	private final int fid_idx = 0 * 4;
	private final int isdir_idx = 1 * 4;
	private final int ctime_idx = 2 * 4;
	private final int fsize_idx = 3 * 4;
	private final int name_idx = 5 * 4;
	
	public Handler handler;
	
	public class FileAttrib {
		public long ctime;
		public int isdir;
		public long fsize;
		public String name;
	};
	public interface getFileNameListener {
		void getFileName(int error, FileAttrib fileAttr);
	};
	private getFileNameListener mGetFileName;
	
	/**
	 * status is -1 on error, 0 for progress, and 1 on completion with percent 100.
	 */
	public interface OnProgressChangeListener {
	    public void OnProgressChange(int status, int percent);
	}
	private OnProgressChangeListener mOnProgressChangeListener;
	
	public long fileSize;
	public long completeSize;
	FileOutputStream fout = null;
	FileInputStream fin = null;
	
	public boolean isBusy() {
		return currentMode != MODE_IDLE ? true : false;
	}
	
	public SSUDPFtp(SSUDPClient client) {
		mClient = client;
		currentMode = MODE_IDLE;
		mClient.addOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	
	public void destroy() {
		cancelDownlaod();
		cancelUpload();
		mClient.removeOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	
	/**
	 * Bumping the token makes processDownloadStream ignore any data still in flight for the old
	 * download; the 5 zero bytes go out as a packet with id 51.
	 */
	public void cancelDownlaod() {
		dn_tokenid ++;
		currentMode = MODE_IDLE;
		byte buffer[] = new byte[9- 4];
		mClient.sendPacket((byte) 51, buffer, buffer.length);
	}
	 
	public void cancelUpload() {
		// As with a download: the mode goes back to idle, which also ends a running upload
		// thread, and the file is closed.
		up_tokenid++;
		currentMode = MODE_IDLE;
		closeUploadFile();
		byte buffer[] = new byte[5];
		mClient.sendPacket((byte) 60, buffer, buffer.length);
	}
	
	private SSUDPClient.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClient.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved() {
			if (mClient == null) {
				cancelDownlaod();
				cancelUpload();
				return;
			}
			
			// A stream arriving while idle matches no case and is ignored.
			switch(currentMode) {
			case MODE_LSDIR: processFileNameStream(); break;
			case MODE_DOWNLOAD: processDownloadStream(); break;
			case MODE_UPLOAD: uploadStreamRecv(); break;
			}
		}
	};
	
	private int processFileNameStream() {
		// Type 42 carries one entry and calls back with (0, attributes), and the listing keeps
		// running. Type 45 ends the list with (0, null). Types 43 and 44 report (-1, null). The
		// last three return the instance to idle.
		switch (mClient.stream.type) {
		case 42:
			if (mGetFileName != null) {
				FileAttrib fileAttr = new FileAttrib();
				fileAttr.ctime = JCType.byte2uint2long(mClient.stream.buffer, ftp_flag + ctime_idx);
				fileAttr.isdir = JCType.byte2int(mClient.stream.buffer, ftp_flag + isdir_idx);
				fileAttr.fsize = JCType.byte2long(mClient.stream.buffer, ftp_flag + fsize_idx);
				int i;
				// The name is zero-terminated and read for at most 512 bytes; with no zero in that
				// range, all 512 bytes become the name.
				for (i = 0; i < 512; i++) {
					if (0 == mClient.stream.buffer[ftp_flag + name_idx + i])
						break;
				}
				fileAttr.name = new String(mClient.stream.buffer, ftp_flag + name_idx, i);
				mGetFileName.getFileName(0, fileAttr);
			}
			break;
		case 45:
			if (mGetFileName != null) mGetFileName.getFileName(0, null);
			currentMode = MODE_IDLE;
			break;
		case 43:
		case 44:
			Log.e("ftp", "TAGID_FTP_LS_ACK_NOPATH err");
			if (mGetFileName != null) mGetFileName.getFileName(-1, null);
			currentMode = MODE_IDLE;
			break;
		}
		return 0;
	}
	
	//获取文件列表，以回调的方式返回
	public int lsdir(String dirname, getFileNameListener getFname) {
		if (currentMode != MODE_IDLE) {
        	return -1;
        }    
		currentMode = MODE_LSDIR;
		mGetFileName = getFname;
		// The header word is 0x29 plus the payload length shifted left 8. The payload is the path
		// bytes plus the trailing zero the new array already holds. For "/sd" the length is 4, the
		// word is 0x429 and the buffer is 8 bytes. getBytes uses the platform default charset.
		byte[] outbuf = new byte[4 + dirname.getBytes().length + 1];
		JCType.int2byte(0x29 + ((dirname.getBytes().length + 1) << 8), outbuf, 0);
		System.arraycopy(dirname.getBytes(), 0, outbuf, 4, dirname.getBytes().length);
		// On a failed send the mode goes back to idle, so the next request is not refused.
		if (-1 == mClient.send(outbuf, outbuf.length)) {
			currentMode = MODE_IDLE;
			return -1;
		}
		return 0;
	}
	
	//下载文件的流的处理
	private int processDownloadStream(){
		// The token sits at offset 5, after the header word and flag byte. A reply with any other
		// token, or of a type other than 49, is dropped.
		int ctag = JCType.byte2int(mClient.stream.buffer, 5);
		if (ctag != dn_tokenid)
			return 0;
		if (mClient.stream.type != 49)
			return 0;
		// The status byte is at offset 4. 1 ends the file, 2 carries data, and 4 carries the total
		// size at offset 13. Any other value with bit 0x40 set is an error, and other values are
		// ignored.
		int errcode = mClient.stream.buffer[4];
		switch (errcode) {
		case 1: //EOF
			currentMode = MODE_IDLE;
			ssudpftpGetFileData(0, (byte) 0);
			break;
		case 2: //next data
			ssudpftpGetFileData(0, (byte) 1);
			break;
		case 4: //size
			// Replaces the fileLen given to downLoadFile, and the byte count restarts at zero.
			fileSize = JCType.byte2long(mClient.stream.buffer, ftp_hdsz + 4);
			completeSize = 0;
			break;
		default:
			if ((errcode & 0x40) > 0) {
				currentMode = MODE_IDLE;
				ssudpftpGetFileData(-1, errcode);
			}
			break;
		}	
		return 0;
	}
	
	//关闭文件
	private void closeDownloadFile() {
		if (fout != null) {
			try {
				fout.close();
			} catch (Exception e) {
				
			}
			fout = null;
		}
	}
	
	//关闭文件
	private void closeUploadFile() {
		if (fin != null) {
			try {
				fin.close();
			} catch (Exception e) {
				
			}
			fin = null;
		}
	}
	
	//写入下载的数据，并以回调的方式返回进度
	private int ssudpftpGetFileData(int err, int len) 	{
		if (err != 0) {
			closeDownloadFile();
			if (mOnProgressChangeListener != null) mOnProgressChangeListener.OnProgressChange(-1, 0);
		}
		else if (len == 0) {
			closeDownloadFile();
			if (mOnProgressChangeListener != null) mOnProgressChangeListener.OnProgressChange(1, 100);
			return 0;
		}
		
		// Progress is counted in stream.length units, while the write takes five bytes fewer,
		// starting at offset 9. Long arithmetic keeps completeSize * 100 from overflowing; 512000
		// of 1024000 reports 50.
		completeSize += mClient.stream.length;
		if (fileSize > 0 && mOnProgressChangeListener != null)
			mOnProgressChangeListener.OnProgressChange(0, (int) (completeSize * 100 / fileSize) );
		try {
			fout.write(mClient.stream.buffer,
					ftp_flag + ftp_param,
					mClient.stream.length - ftp_flag - 1);
		} catch (Exception e) {
			fout = null;
			// A write failure cancels the download, which bumps the token so the rest of the data
			// is ignored.
			currentMode = MODE_IDLE;
			cancelDownlaod();
			if (mOnProgressChangeListener != null) mOnProgressChangeListener.OnProgressChange(-1, 0);
		}
		return 0;
	}
	
	public int fileCommand(String command) {
		byte[] outbuf = new byte[4 + command.getBytes().length + 1];
		// Same layout as lsdir with request id 0x2e: the command text, then a zero byte.
		JCType.int2byte(0x2e + ((command.getBytes().length + 1) << 8), outbuf, 0);
		System.arraycopy(command.getBytes(), 0, outbuf, 4, command.getBytes().length);
		if (-1 == mClient.send(outbuf, outbuf.length)) {
			return -1;
		}
		return 0;
	}
	
	public int deleteFile(String path) {
		return fileCommand("rm " + path);
	}
	
	byte[] make_packet(byte[] Ppathname, byte cID, byte f, int tokenid, int Lname_utf8) {
		byte[] bufPacket = new byte[4 + 1 + Lname_utf8 + 4];
		// + binds before << and << before |, so the word is cID | ((5 + Lname_utf8) << 8). For id
		// 48 and a 10-byte name that is 0x30 | 0xF00 = 0xF30. The name is copied to offset 9,
		// after the flag byte and token.
		JCType.int2byte(cID | ftp_param + Lname_utf8 << 8, bufPacket, 0);
		System.arraycopy(Ppathname, 0, bufPacket, ftp_hdsz, Ppathname.length);
		bufPacket[4] = f;
		JCType.int2byte(tokenid, bufPacket, 5);
		return bufPacket;
	}
	
	/**
	 * Rewrites the 9-byte header in place for each upload chunk, leaving the data already read at
	 * offset 9 untouched.
	 */
	void make_buffer(byte[] buffer, byte cID, byte f, int tokenid, int Lname_utf8) {
		JCType.int2byte(cID | ftp_param + Lname_utf8 << 8, buffer, 0);
		JCType.int2byte(tokenid, buffer, 5);
		buffer[4] = f;
	}

	//远程下载文件
	public int downLoadFile(String localfile, String remoteFileFullPath,
							long fileLen, OnProgressChangeListener listen) {
		if (currentMode != MODE_IDLE) {
			Log.e(TAG, "currentMode != MODE_IDLE=" + currentMode);
        	return -1;
        }
		// The extra zero byte terminates the path on the wire.
		byte[] Pfname = new byte[remoteFileFullPath.getBytes().length + 1];
		System.arraycopy(remoteFileFullPath.getBytes(), 0, Pfname, 0, remoteFileFullPath.getBytes().length);
		
		dn_tokenid++;
		// 48 is the download request, sent with flag byte 0 and the new token that replies must
		// echo.
		byte[] pktbuffer = make_packet(Pfname, (byte) 48, (byte) 0, dn_tokenid, Pfname.length);
		
		completeSize = 0x00;
		// fileLen is only a starting value; a size reply from the device replaces it. Zero
		// suppresses the in-between progress reports but not the final one.
		fileSize = fileLen;
		mOnProgressChangeListener = listen;
		// The file is open before the request goes: the device's data may come at once.
		try {
			if (fout != null)
				fout.close();
			fout = new FileOutputStream(localfile);
		} catch (Exception e) {
			fout = null;
			currentMode = MODE_IDLE;
			Log.e(TAG, "file err");
			return -1;
		}
		currentMode = MODE_DOWNLOAD;
		if (-1 == mClient.send(pktbuffer, pktbuffer.length)) {
			currentMode = MODE_IDLE;
			closeDownloadFile();
			Log.e(TAG, "send err");
			return -1;
		}
	
		return 0;
	}
	
	//上传文件进去
	public int uploadFile(String fullpath, String remoteFileFullPath,
			int flag, OnProgressChangeListener listen) {
		if (currentMode != MODE_IDLE)
			return -1;

		try {
			if (fin != null) {
				fin.close();
				fin = null;
			}
		} catch (IOException e1) {
			
		}
		
		try {
			fin = new FileInputStream(fullpath);
			completeSize = 0x00;
		} catch (FileNotFoundException e1) {
			return -1;
		}
		try {
			// fileSize is the count available() reports as readable without blocking.
			fileSize = fin.available();
		} catch (IOException e) {
			fin = null;
			return -1;
		}
		byte[] remoteFileFullPathByte= new byte[remoteFileFullPath.getBytes().length + 1];
		System.arraycopy(remoteFileFullPath.getBytes(), 0, remoteFileFullPathByte, 0, remoteFileFullPathByte.length - 1);
		up_tokenid++;
		
		// 57 is the upload request, and flag is sent as its flag byte.
		byte[] pktbuffer = make_packet(remoteFileFullPathByte, (byte) 57, (byte) flag, up_tokenid, remoteFileFullPathByte.length);
		
		mOnProgressChangeListener = listen;
		// Upload mode is set before the request is sent, as the device's go may come at once; a
		// failed send leaves the instance idle.
		currentMode = MODE_UPLOAD;
		if (-1 == mClient.send(pktbuffer, pktbuffer.length)) {
			currentMode = MODE_IDLE;
			try {
				if (fin != null) {
					fin.close();
					fin = null;
				}
			} catch (IOException e) {
			}
			return -1;
		}
		return 0;
	}
	
	//上传过程中的回调处理
	private int uploadStreamRecv() {
		// Replies must carry the current upload token and be of type 56, with status at offset 4.
		if (JCType.byte2int(mClient.stream.buffer, 5) != up_tokenid)
			return 0;
		if (mClient.stream.type != 56)
			return 0;
		int errcode = mClient.stream.buffer[ftp_flag];
		switch (errcode) {
		// 0 and 2 are ignored and 1 marks the upload done. 3 is the device's go signal: it starts
		// uploadNow on a new thread so this receive callback returns at once.
		case 0:
			break;
		case 1: //EOF
			closeUploadFile();
			currentMode = MODE_IDLE;
			if (mOnProgressChangeListener != null) mOnProgressChangeListener.OnProgressChange(1, 100);
			break;
		case 2:
			break;
		case 3:
			
			new Thread() {
				public void run() {
					synchronized(this) {
						uploadNow();
					}
				}
			}.start();
			
			break;
		default:
			if ((errcode & 0x40) > 0) {
				closeUploadFile();
				currentMode = MODE_IDLE;
				if (mOnProgressChangeListener != null) mOnProgressChangeListener.OnProgressChange(-1, errcode);
			}
			break;
		}
		return 0;
	}
	
	//上传文件
	private int uploadNow() {
		int rlen;
		int tlen;
		// Data is read straight into offset 9, so the header can be written in front of it without
		// copying.
		byte[] buffer = new byte[ftp_hdsz + 1024];

		for (;;) {
			// Read through a copy: a cancel may close and clear fin meanwhile.
			FileInputStream in = fin;
			// The loop ends once a cancel or an error has cleared the file or set the mode to
			// idle. cancelUpload after the loop then tells the device.
			if (in == null || currentMode == MODE_IDLE)
				break;
			
			tlen = 0;
			try {
				// A read of 0 bytes sends nothing, and the loop reads again.
				tlen = in.read(buffer, ftp_hdsz, 1024);
				if (tlen > 0) {
					make_buffer(buffer, (byte) 58, (byte) 0, up_tokenid, tlen);
					// The packet is 9 + tlen bytes, e.g. 1033 for a full 1024-byte chunk.
					if (-1 == mClient.send(buffer, 4 + 1 + tlen + 4)) {
						closeUploadFile();
						currentMode = MODE_IDLE;
						if (mOnProgressChangeListener != null) mOnProgressChangeListener.OnProgressChange(-1, 0);
						return -1;
					}
				} else if (tlen == -1) {
					// At end of file an id 59 packet with no data is sent. The mode stays upload
					// until the device answers with status 1.
					closeUploadFile();
					make_buffer(buffer, (byte) 59, (byte) 0, up_tokenid, 0);
					mClient.send(buffer, ftp_hdsz);
					return 0;
				}
			} catch (IOException e) {
				currentMode = MODE_IDLE;
				if (mOnProgressChangeListener != null) {
					mOnProgressChangeListener.OnProgressChange(-1, 0);
					cancelUpload();
					closeUploadFile();
					return -1;
				}
			}
			
			// Progress counts the bytes read this pass, so a read of 0 adds nothing.
			if (fileSize > 0) {
				completeSize += tlen;
				if (mOnProgressChangeListener != null)
					mOnProgressChangeListener.OnProgressChange(0, (int) (completeSize * 100 / fileSize));
			}
		}
		
		cancelUpload();
		closeUploadFile();
		
		return -1;
	}
}
