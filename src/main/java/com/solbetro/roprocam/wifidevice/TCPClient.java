package com.solbetro.roprocam.wifidevice;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP client of the radar-type device. doConnect connects on its own thread and reports the
 * result; a reader thread then cuts the stream into frames (0x40 0x40, then the 2-byte big-endian
 * total length at offsets 2-3, as LuWiFiDataCenter.createCmd builds them) and hands each whole
 * frame to the listener. The peer closing the connection is reported as onDisconnect; a close
 * made by closeTCPSocket is not.
 */
public class TCPClient {
	private static final String TAG = "TCPClient";

	public interface TCPClientListener {
		public void onDataReceived(byte[] data);
		public void onDeviceConnected(boolean connected);
		public void onDisconnect();
	}

	private String mId;
	private String mIp;
	private int mPort;
	private TCPClientListener mListener;
	private volatile Socket mSocket = null;

	public TCPClient(String id, String ip, int port, TCPClientListener listener) {
		mId = id;
		mIp = ip;
		mPort = port;
		mListener = listener;
	}

	public void doConnect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(mIp, mPort), 1000 * 3);
				} catch (IOException e) {
					Log.d(TAG, mId + " connect failed " + e);
					mListener.onDeviceConnected(false);
					return;
				}
				mSocket = socket;
				mListener.onDeviceConnected(true);
				readFrames(socket);
			}
		}).start();
	}

	/**
	 * Runs on the connect thread until the stream ends. Bytes before a 0x40 0x40 start are skipped.
	 */
	private void readFrames(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int prev = 0;
			while (true) {
				int b = in.read();
				if (b < 0) {
					break;
				}
				if (prev != 0x40 || b != 0x40) {
					prev = b;
					continue;
				}
				prev = 0;
				byte[] len = new byte[2];
				in.readFully(len);
				int pkgLen = ((len[0] & 0xff) << 8) | (len[1] & 0xff);
				byte[] frame = new byte[Math.max(pkgLen, 4)];
				frame[0] = 0x40;
				frame[1] = 0x40;
				frame[2] = len[0];
				frame[3] = len[1];
				in.readFully(frame, 4, frame.length - 4);
				mListener.onDataReceived(frame);
			}
		} catch (IOException e) {
			Log.d(TAG, mId + " read ended " + e);
		}
		// Only a connection that closeTCPSocket did not close counts as lost.
		if (mSocket == socket) {
			mListener.onDisconnect();
		}
	}

	/**
	 * Writes the bytes; a failed write (or no connection) is only logged.
	 */
	public void sendHexText(byte[] data) {
		Socket socket = mSocket;
		if (socket == null) {
			Log.d(TAG, mId + " send without connection");
			return;
		}
		try {
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
		} catch (IOException e) {
			Log.d(TAG, mId + " send failed " + e);
		}
	}

	public void closeTCPSocket() {
		Socket socket = mSocket;
		mSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
