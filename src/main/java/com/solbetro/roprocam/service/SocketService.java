/*
 * Keeps a TCP connection to the camera's socket host and checks whether the device is still
 * reachable, reporting both through SOCKER_RCV broadcasts. onCreate starts two looping threads.
 * One opens the socket, reads whatever bytes arrive and rebroadcasts them. The other is a
 * heartbeat chosen by Utils.g_deviceType: an HTTP heartbeat for nvt devices, or a record-state
 * read for mstar devices. They coordinate through static flags. The receive thread sets
 * isConnected; the nvt heartbeat polls only while it is true and clears it after repeated
 * failures. Setting stop ends both loops, and isHidden and needIgnoreHeart let other code pause
 * the heartbeat.
 */
package com.solbetro.roprocam.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.Utils;
import com.solbetro.roprocam.util.mstar.LuMstarDataCenter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import x1.Studio.Xml.ParseXml;

public class SocketService extends Service {

    /**
     * Volatile because the receive thread writes it while the heartbeat thread and other code read
     * it.
     */
    public static volatile boolean isConnected = false; //socket连接状态
    /**
     * While true, the nvt heartbeat skips polling and only sleeps.
     */
    public static boolean isHidden = false; //activity隐藏状态
    /**
     * Setting this to true ends both loops at their next check; nothing in this class sets it
     * back.
     */
    public static boolean stop = false;
    /**
     * Broadcasts on this action carry an "action" extra plus a "content" extra. The pairs are
     * "RcvStr" with the received text, "HeartBeat" with "disconnect", or "RecordState" with an int
     * state.
     */
    public static final String SOCKER_RCV = "com.jia.Socket.ReceiveStr"; //socket接收数据广播
    public static final String SOCKER_ACTION = "com.jia.Socket.Control"; //socket回话控制广播

    private Socket clientSocket = null;
    private SocketReceiveThread socketReceiveThread = null;

    /**
     * When true, the mstar heartbeat skips readRecordState and keeps its failure count at zero.
     */
    public static boolean needIgnoreHeart = false;   //是否需要忽略心跳包处理

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i("SocketService", "socket service created");
        // Both loops run until stop is set.
        new Thread(new SocketReceiveThread()).start();

        new Thread(new HeartStackThread()).start();
    }
    @Override
    public void onStart(Intent intent, int startId)
    {
        Log.i("SocketService", "socket service start");
        super.onStart(intent, startId);
    }


    @Override
    public void onDestroy() {
        Log.i("SocketService", "socket service destroy!");
        super.onDestroy();
    }

    /**
     * times counts consecutive heartbeat failures. Any success, a disconnect broadcast, and any
     * pass through the idle branch reset it.
     */
    private class HeartStackThread extends Thread{

        int times = 0;
        public void run(){

            // The device type is re-read on every pass, so changing Utils.g_deviceType switches
            // the heartbeat style without restarting this thread.
            while (true){

                Log.i("LuMstarDataCenter", "----------try Connect--------------");
                if(stop == true){
                    break;
                }


                if(Utils.g_deviceType == Utils.LuDeviceType_nvt){
                    if(!isHidden && isConnected){
                        String heartbeatReply = HttpUtils.submitGetDataTimeOut(HttpUtils.HeartStack);
                        // An empty reply is counted as a failed heartbeat; any other reply resets
                        // the count.
                        if("".equals(heartbeatReply)){
                            Log.i("SocketService", "----------Not Connect--------------");
                            times ++;
                        }else{
                            Log.i("SocketService", "Heartbeat result value");
                            times = 0;
                        }
                        // Clearing isConnected stops polling until the socket reconnects, and the
                        // count starts again. So the disconnect broadcast goes out after about 24
                        // seconds of failures, and again after each reconnect that fails as long.
                        if(times == 24){ //连续24次心跳失败才认为连接断开

                            // Clearing isConnected also makes the receive thread leave its read
                            // loop the next time no bytes are waiting, so that socket is closed
                            // and a new connection is tried.
                            isConnected = false;
                            Intent brdIntent = new Intent(SOCKER_RCV);
                            brdIntent.putExtra("action", "HeartBeat");
                            brdIntent.putExtra("content", "disconnect");

                            sendBroadcast(brdIntent);
                            times = 0;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else if(Utils.g_deviceType == Utils.LuDeviceType_mstar){
                    // One readRecordState call per cycle, and each cycle lasts at least 3 seconds
                    // from beginTime. For example, if the read takes 700 ms, the wait below sleeps
                    // in 100 ms steps about 23 more times.
                    long beginTime = System.currentTimeMillis();
                    if(!needIgnoreHeart){
                        int state = LuMstarDataCenter.readRecordState();
                        // A negative state counts as a failure. Two in a row (about 6 s) send a
                        // disconnect broadcast and reset the count, so while the device stays away
                        // a disconnect goes out after every two more failures. Unlike the nvt
                        // branch, isConnected is left unchanged.
                        if(state < 0){
                            times ++;
                            if(times >= 2){
                                Log.d("SocketService", "========connect timeout = ");
                                Intent brdIntent = new Intent(SOCKER_RCV);
                                brdIntent.putExtra("action", "HeartBeat");
                                brdIntent.putExtra("content", "disconnect");
                                sendBroadcast(brdIntent);
                                times = 0;
                            }
                        }else{
                            // Every successful read is broadcast with the state as an int extra,
                            // roughly every 3 seconds.
                            Intent brdIntent = new Intent(SOCKER_RCV);
                            brdIntent.putExtra("action", "RecordState");
                            brdIntent.putExtra("content", state);
                            sendBroadcast(brdIntent);
                            times = 0;
                        }
                    }else{
                        times = 0;
                    }

                    long afterTime = System.currentTimeMillis();
                    long timeDelay = afterTime - beginTime;
                    while (timeDelay < 3000){

                        // Ends the wait early when the device type is cleared to none, so the next
                        // pass reaches the idle branch at once.
                        if(Utils.g_deviceType == Utils.LuDeviceType_none)
                            break;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        afterTime = System.currentTimeMillis();
                        timeDelay = afterTime - beginTime;
                    }
                }
                else{
                    // With no known device type, the count is reset and the type is checked again
                    // once a second.
                    times = 0;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    private class SocketReceiveThread extends Thread
    {
        private InputStream mInputStream = null;
        private String str = null;
        private byte buf[];
        public void run()
        {
            Log.i("SocketService", "socket service - SocketReceiveThread::runing");
            Socket socket = null;
            // Each pass opens a new socket. If that fails, it waits 500 ms and retries, so an
            // absent device is tried about twice a second.
            while(stop == false)
            {
                try
                {
                    // The constructor blocks until the connection succeeds or throws.
                    socket = new Socket(HttpUtils.NVT_SOCKET_HOST, HttpUtils.NVT_SOCKET_PORT); // new Socket(String host, int port)
                    Log.i("SocketService", "socket service - SocketReceiveThread::Connect Success!");
                    isConnected = true;
                }
                catch (UnknownHostException e1)
                {
                    Log.i("SocketService", "socket service - SocketReceiveThread::UnknownHostException!");
                    e1.printStackTrace();
                    isConnected = false;
                }
                catch (IOException e)
                {
                    // Any I/O failure on connect just marks the service disconnected; this pass
                    // then only sleeps.
                    isConnected = false;
                }

                /* 在连接成功时，接收命令控制器发送过来的数据。 */
                if(isConnected == true)
                {
                    try
                    {
                        /*取得输入信息流*/
                        DataInputStream input = new DataInputStream(socket.getInputStream());
                        while(true)
                        {
                            // available() gives the count of bytes readable without blocking. When
                            // it is zero, nothing is read and the loop checks again immediately.
                            buf = new byte[input.available()];
                            if(buf.length != 0)
                            {
                                input.read(buf);
                                // The bytes are decoded with the platform default charset.
                                str = new String(buf);

                                Log.i("SocketService", "socket service - receive:" + str);

                                Intent brdIntent = new Intent(SOCKER_RCV);
                                brdIntent.putExtra("action", "RcvStr");
                                brdIntent.putExtra("content", str);

                                sendBroadcast(brdIntent);

                                // The same text is parsed by ParseXml. A result of 3 or 6 makes
                                // this thread close the connection, wait 2 s, and leave the read
                                // loop so that a new socket is opened.
                                ParseXml parseXml = new ParseXml();
                                int num = parseXml.readStringXmlOut(str);
                                if(num == 3 || num == 6)
                                {
                                    input.close();
                                    socket.close();

                                    isConnected = false;

                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }

                            }else{
                                // No data is pending and the heartbeat has cleared isConnected, so
                                // this connection is abandoned.
                                if(isConnected == false)
                                {
                                    Log.i("SocketService", "bbbbbbreak");
                                    break;
                                }
                            }

                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("SocketService", "socket service - \ufffd\u037b\ufffd\ufffd\ufffd\ufffd\ucce3:" + e.getMessage());
                    }
                    // However the read loop ended, this socket is done; the next pass opens a new one.
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Pause between connection attempts, both after a failed connect and after a
                // closed connection.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reached only once stop has been set.
            Log.i("SocketService", "socket service - \ufffd\u02f3\ufffd");
        }
    }

}
