/*
 * Manages one Bluetooth RFCOMM serial link to a tracker device; the socket, streams, threads,
 * state and device info live in static fields shared through a singleton. connect() resolves the
 * stored address, and ConnectThread opens the socket. startConnectedThread then waits a second,
 * sends the stored password and starts ConnectedThread to read replies. Replies go to the
 * DeviceCallback as JSON or as text. While connecting, a "BT+AUTENTICADO:" reply moves the state
 * to connected, records version and IMEI, requests speed and starts a heartbeat. Commands go
 * through sendMessage, which drops them while the state is NONE.
 */
package br.com.belvenix.velotrack.app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import br.com.belvenix.velotrack.app.Models.BluetoothResponse;
import br.com.belvenix.velotrack.app.Models.InstallerOrderItem;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONObject;

public class BluetoothUtil {

    // Serial port profile UUID
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


    private static final String NAME_SECURE = "BluetoothChatSecure";
    private static final String NAME_INSECURE = "BluetoothChatInsecure";
    // Serial port profile UUID
    private static final UUID MY_UUID_INSECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    private static String mEndereco;
    private static String mSenha;
    private static String mVersaoDispositivo;
    /**
     * Becomes true only when the device answers "BT+AUTENTICADO:"; each disconnect path, and any
     * send attempted while the state is NONE, set it back to false.
     */
    private static boolean conectado = false;

    /**
     * The single socket and its two streams are static, so all threads and the instance share
     * them; disconectaSPP closes each one and sets it to null.
     */
    private static BluetoothSocket mmSocket;
    private static InputStream mmInStream;
    private static OutputStream mmOutStream;

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which isTurnedOn checks before
     * use.
     */
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private static String dispositivoConectado = "";
    private static ConnectedThread mThreadConnected;
    private static ConnectThread mThreadConnect;
    private static HeartBeatBTThread mThreadHeartBeatBT;

    /**
     * Goes from NONE to CONNECTING in ConnectThread.run, then to CONNECTED on the authentication
     * reply, and back to NONE on errors or rejection. The reader, the heartbeat loop and
     * sendMessage all branch on it.
     */
    private static int mState;
    private static BluetoothUtil instance;

    private static String mHostName;
    /**
     * Seconds counted by the heartbeat thread since authentication; an instance field, unlike most
     * of the state here.
     */
    private long mCountHB = 0;
    private static BluetoothDevice mBluetoothDevice;

    private static InstallerOrderItem mInstallerOrderItem;
    private static String mImeiDevice = "";

    /**
     * Optional listener; every use is null-checked, so events are simply dropped when none is set.
     */
    private DeviceCallback deviceCallback;
    /**
     * Set in connect(); ConnectThread builds its socket from it and passes it in every callback,
     * so connect must run before ConnectThread is created.
     */
    BluetoothDevice mDevice;


    public long getCountHB()
    {
        return mCountHB;
    }

    public void setCountHB(long countHB)
    {
        mCountHB = countHB;
    }

    public static boolean getConectado()
    {
        return conectado;
    }

    public static BluetoothAdapter getBluetoothAdapter()
    {
        return mBluetoothAdapter;
    }


    public static String getVersaoDispositivo() {
        return mVersaoDispositivo;
    }

    public static void setVersaoDispositivo(String mVdVersaoDispositivo) {
        mVersaoDispositivo = mVdVersaoDispositivo;
    }

    public static String getImeiDevice() {
        return mImeiDevice;
    }

    public static void setImeiDevice(String mVdImeiDevice) {
        mImeiDevice = mVdImeiDevice;
    }


    /**
     * Unlike getInstance, this also clears conectado, but only when the singleton does not yet
     * exist.
     */
    public static void initInstance() {
        if (instance == null) {
            instance = new BluetoothUtil();
            mState = STATE_NONE;
            conectado = false;
        }
    }

    /**
     * Returns the MD5 of the string's bytes as 32 lowercase hex digits.
     */
    public static String getMD5(String input) {


        MessageDigest md = null;
        try
        {
            md=MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e)
        {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }

        md.update(input.getBytes(), 0, input.length());
        // Signum 1 makes the digest positive, but toString(16) drops leading zeros. A digest
        // starting with byte 0x0A gives only 31 digits, and the loop below restores the zero.
        String hash = new BigInteger(1, md.digest()).toString(16);

        while(hash.length() < 32)   //pad with leading zeros up to 32 hex digits
        {
            hash = "0" + hash;
        }

        return hash;
    }


    /**
     * Acts only while a reader thread exists. cancel closes the streams and socket, so the
     * reader's blocked read fails and its catch block reports the disconnect.
     */
    public void desconectaBluetooth(){


        if(mThreadConnected != null) {
            mThreadConnected.cancel();
        }
    }


    /**
     * Creates the singleton on first call with state NONE; later calls return the same object and
     * leave the state alone.
     */
    public static BluetoothUtil getInstance() {

        if (instance == null) {
            instance = new BluetoothUtil();
            mState = STATE_NONE;
        }
        return instance;
    }

    public String getEndereco() {
        return mEndereco;
    }


    /**
     * Must be set before connect(), which passes it to getRemoteDevice.
     */
    public void setEndereco( String pEndereco){
        mEndereco = pEndereco;
    }


    public String getSenha() {
        return mSenha;
    }


    /**
     * Sent on the "BTSENHA:" line once the socket is connected.
     */
    public void setSenha( String pSenha){
        mSenha = pSenha;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Closes input, output and then the socket, nulling each one so a repeated call does nothing.
     * Stream close errors are ignored; a socket close failure is reported as error 121.
     */
    public void disconectaSPP(){

        if(mmInStream != null){
            try { mmInStream.close(); } catch (Exception e) {}
            mmInStream = null;
        }
        if(mmOutStream != null){
            try { mmOutStream.close(); } catch (Exception e) {}
            mmOutStream = null;
        }
        if(mmSocket != null){
            try { mmSocket.close(); } catch (Exception e) {
                if(deviceCallback != null) {
                    deviceCallback.onError(121);
                }
            }
            mmSocket = null;
        }
    }

    /**
     * Runs after ConnectThread connects successfully. If the streams cannot be obtained, error 122
     * is reported and null streams are stored, so the reader stops on its first pass.
     */
    public void startConnectedThread()
    {
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = getMmSocket().getInputStream();
            tmpOut = getMmSocket().getOutputStream();
        } catch (IOException e) {
            Log.e("BLUETOOTH", "temp sockets not created", e);
            if(deviceCallback != null) {
                deviceCallback.onError(122);
            }
        }

        setMmInStream(tmpIn);
        setMmOutStream(tmpOut);

        // The wait, the password and the reader start all run on a separate thread, so
        // ConnectThread finishes at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // The password goes out while the state is still CONNECTING, so the reader treats
                // the first reply it sees as the authentication answer.
                sendMessage("BTSENHA: "+ getSenha() + "\n");

                // Start the thread to manage the connection and perform transmissions
                mThreadConnected = new ConnectedThread();
                mThreadConnected.start();

            }
        }).start();

    }

    public InputStream getMmInStream(){
        return mmInStream;
    }

    public void setMmInStream( InputStream pMmInStream){
        mmInStream= pMmInStream;
    }

    public BluetoothSocket getMmSocket() {
        return mmSocket;
    }

    public void setMmSocket(BluetoothSocket mVdMmSocket)
    {
        mmSocket = mVdMmSocket;
    }

    public OutputStream getMmOutStream() {
        return mmOutStream;
    }


    public void setMmOutStream( OutputStream pMmOutStream){
        mmOutStream= pMmOutStream;
    }

    public void setInstallerOrderItem(InstallerOrderItem pInstallerOrderItem) {
        mInstallerOrderItem = pInstallerOrderItem;
    }

    public static InstallerOrderItem getInstallerOrderItem() {
        return mInstallerOrderItem;
    }

    public void setDeviceCallback (DeviceCallback pDeviceCallback) {
        deviceCallback = pDeviceCallback;
    }

    public void removeDeviceCallback () {
        deviceCallback = null;
    }

    /**
     * Adds one to mCountHB each second while CONNECTED and sends "HeartBeat=<count>" on each
     * multiple of 60, e.g. 60, 120 and 180. It ends by itself once the state leaves CONNECTED.
     */
    private class HeartBeatBTThread extends  Thread{
        public void run(){
            while(mState == STATE_CONNECTED){
                mCountHB +=1;


                try
                {
                    sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }


                //testa de 1 em 1 minuto
                if(mCountHB % 60 == 0 && mState == STATE_CONNECTED) {
                    sendMessage("HeartBeat="+mCountHB);
                }
            }
        }
    }

    private class ConnectThread extends Thread {

        /**
         * Builds an insecure RFCOMM socket for mDevice. Any failure stores a null socket, which
         * run turns into an IOException and a connect error.
         */
        public ConnectThread(){

            BluetoothSocket tmp = null;
            // Create an insecure RFCOMM socket to the remote device
            try {
                tmp = mDevice.createInsecureRfcommSocketToServiceRecord(
                        MY_UUID_INSECURE);
           }
            catch (SecurityException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            setMmSocket(tmp);
        }

        public void run(){

            // CONNECTING holds from here until the reader sees the authentication reply or a
            // rejection.
            mState = STATE_CONNECTING;

            // Cancel discovery before connecting
            try {
                // An active discovery scan slows an RFCOMM connect, so it is stopped first.
                mBluetoothAdapter.cancelDiscovery();
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }

            try {

                if (getMmSocket() == null) {
                    throw new IOException("socket not created");
                }
                // Blocks until the link is up, or throws IOException on failure.
                getMmSocket().connect();

                if(deviceCallback != null) {
                    deviceCallback.onDeviceConnected(mDevice);
                }

            } catch (SecurityException e) {
                e.printStackTrace();

                // Rolls back only if still CONNECTING, so a state already changed elsewhere is
                // left alone.
                if(mState == STATE_CONNECTING){
                    mState = STATE_NONE;
                    disconectaSPP();
                    conectado = false;
                }

                if(deviceCallback != null) {
                    deviceCallback.onConnectError(mDevice, e.getMessage());
                }

                return;
            }catch (IOException e) {
                e.printStackTrace();

                if(mState == STATE_CONNECTING){
                    mState = STATE_NONE;
                    disconectaSPP();
                    conectado = false;
                }

                if(deviceCallback != null) {
                    deviceCallback.onConnectError(mDevice, e.getMessage());
                }

                return;
            }

            synchronized (this) {
                mThreadConnect = null;
            }
            // Streams and the reader are set up only after a successful connect; both failure
            // branches return before this.
            startConnectedThread();
        }

    }

    /**
     * Reads up to 1024 bytes at a time from the shared input stream and treats each read as one
     * whole message.
     */
    public class ConnectedThread extends Thread {


        public ConnectedThread() {}

        public void run() {

            Log.i("BLUETOOTH", "BEGIN mConnectedThread");
            byte[] buffer = new byte[1024];
            int bytes;
            // Keep listening to the InputStream while connected
            while (true) {

                try {

                    if(mmInStream == null){
                        mState = STATE_NONE;
                        conectado = false;
                        break;
                    }

                    bytes = mmInStream.read(buffer);
                    // The zero written after the data has no effect on the text, which is decoded
                    // from the first bytes only.
                    if (bytes < buffer.length) {
                        buffer[bytes]= 0;
                    }

                    // Decode the received bytes
                    String mensagem =  new String(buffer, 0, bytes, "UTF-8");

                    // Each message goes to the callback as a BluetoothResponse when it parses as
                    // JSON; anything that fails is delivered as trimmed text instead.
                    if(deviceCallback != null) {
                        try
                        {
                            JSONObject jobj = new JSONObject(mensagem);
                            BluetoothResponse bluetoothResponse = new BluetoothResponse(jobj);
                            deviceCallback.onResponse(bluetoothResponse);
                        }
                        catch (Throwable t)
                        {
                            deviceCallback.onMessage(mensagem.trim());
                        }
                    }

                    Log.d("BLUETOOTH", mensagem);

                    if(mState == STATE_CONNECTING){
                        if(mensagem.length() >= 15){
                            // Expects "BT+AUTENTICADO:<version>*<imei>/..."; the version sits
                            // before the first '*' and the IMEI between that '*' and the first
                            // '/', or is empty with no '/'. "BT+AUTENTICADO:V1*123/" gives "V1"
                            // and "123". A reply without '*' throws, and the catch below ends the
                            // link.
                            if(mensagem.substring(0,15).equals("BT+AUTENTICADO:")){
                                mState = STATE_CONNECTED;
                                setVersaoDispositivo(mensagem.substring(15, mensagem.indexOf("*")));
                                conectado = true;
                                int mVdAux = mensagem.indexOf("/");
                                if (mVdAux >= 0) {
                                    setImeiDevice(mensagem.substring(mensagem.indexOf("*")+1, mVdAux));
                                } else {
                                    setImeiDevice("");
                                }
                                // Speed reporting is requested as soon as the device
                                // authenticates; continue skips the remaining checks for this
                                // message.
                                askSpeed();

                                //Inicia thread para contar a duracao da conexao
                                mThreadHeartBeatBT = new HeartBeatBTThread();
                                mThreadHeartBeatBT.start();
                                continue;
                            }
                        }

                        if(mensagem.length() >= 8){
                            // A "BT+ERRO1" reply is reported as a disconnect and ends the reader
                            // loop.
                            if(mensagem.substring(0,8).equals("BT+ERRO1")){
                                mState = STATE_NONE;
                                conectado = false;

                                if(deviceCallback != null) {
                                    deviceCallback.onDeviceDisconnected(mDevice, mensagem);
                                }
                                break;
                            }
                        }

                        // Any other reply while connecting counts as a failed login. The link is
                        // closed, and the next pass stops because the input stream is now null.
                        mState = STATE_NONE;
                        disconectaSPP();

                        if(deviceCallback != null) {
                            deviceCallback.onDeviceDisconnected(mDevice, mensagem);
                        }
                    }
                    else if(mState == STATE_CONNECTED) {

                        boolean nao_processou_msg =  true;

                        if(mensagem.length() > 9) {
                            if(mensagem.substring(0, 9).equals("OK/PARAM/")){  //grava parametro
                                nao_processou_msg =  false;
                            }
                        }

                        if(mensagem.length() > 9) {
                            if(mensagem.substring(0, 9).equals("OK/PORTA/")){  //grava porta
                                nao_processou_msg =  false;

                            }
                        }

                        if(mensagem.length() >= 27 ){
                            if(mensagem.substring(0, 12).equals("OK/PARAM/69/")){

                            }

                        }

                        if(nao_processou_msg){

                            if(mensagem.length() > 5 ){
                                if(mensagem.substring(0, 5).equals("+RET:")){
                                    String retorno = mensagem.substring(5, mensagem.length());

                                }
                            }

                        }

                    }
                } catch (Exception e) {
                    // Any exception, including a read that fails after the socket is closed,
                    // resets state and flag, closes everything and reports a disconnect with the
                    // exception message before leaving the loop.
                    mState = STATE_NONE;

                    try {
                        disconectaSPP();
                    } catch (Exception e2) {

                        if(deviceCallback != null) {
                            deviceCallback.onConnectError(mDevice, e2.getMessage());
                        }
                    }
                    conectado = false;

                    if(deviceCallback != null) {
                        deviceCallback.onDeviceDisconnected(mDevice, e.getMessage());
                    }


                    break;
                }
            }

            // Clearing the reference stops desconectaBluetooth from reaching a finished thread.
            synchronized (this) {
                mThreadConnected = null;
            }
        }


        /**
         * Closes the link and drops the references to all three threads; the threads end when
         * their reads fail or the state leaves CONNECTED.
         */
        private void cancel() {
            disconectaSPP();

            synchronized (this) {
                mThreadConnected = null;
                mThreadConnect = null;
                mThreadHeartBeatBT = null;
            }
        }
    }

    /**
     * Writes the bytes as given, with no terminator added; a missing stream or a write error is
     * only logged.
     */
    private void enviaSocket(byte[] send) {

        try {
            if (mmOutStream != null) {
                mmOutStream.write(send);
            } else {
                Log.e("BLUETOOTH", "Exception during enviaSocket!!");
            }
        } catch (IOException e) {
            Log.e("BLUETOOTH", "Exception during enviaSocket", e);
        }
    }

    /**
     * Returns false when the device has no adapter.
     */
    public boolean isTurnedOn() {

        boolean turn = false;
        if (mBluetoothAdapter != null) {
            turn = mBluetoothAdapter.isEnabled();
        }

        return turn;
    }

    /**
     * An invalid or null address makes getRemoteDevice throw, which is reported through
     * onConnectError with a null device.
     */
    public void connect()
    {
        conectado = false;
        try {

            mDevice = mBluetoothAdapter.getRemoteDevice(getEndereco());

            mThreadConnect = new ConnectThread();
            mThreadConnect.start();
        }
        catch (Exception e)
        {
            if(deviceCallback != null) {
                deviceCallback.onConnectError(null, e.getMessage());
            }
            return;
        }

    }

    /**
     * Drops the message and clears conectado while the state is NONE; otherwise any non-empty text
     * is written unchanged.
     */
    private synchronized void sendMessage(String message, int retryNumber, String retryKey){
        if (mState == STATE_NONE)
        {
            conectado = false;
            return;
        }

        if (message.length() > 0)
        {
            enviaSocket(message.getBytes());
        }
    }
    private synchronized void sendMessage(String message)
    {
        sendMessage(message, 0, "");
    }

    /**
     * Sends "BTCSENHA: " with the first 10 hex digits of an MD5 over the password's text after its
     * first '/', wrapped in fixed text. Without a '/', indexOf returns -1, so the whole password
     * is used; "ab/1234" hashes "1234".
     */
    public void loginDevice(String pPassword) {

        sendMessage("BTCSENHA: "+ getMD5("oIbAfXbXx " + pPassword.substring(pPassword.indexOf("/")+1) + " xBxCx").substring(0, 10));
    }

    /**
     * These commands go out without a newline, unlike the "BTSENHA:" line.
     */
    public void askBlockStatus() {
        sendMessage("AT+CRWP=9,54,8"); //pede o status do bloqueador
    }

    public void block() {
        sendMessage("AT+CRWP=9,71,1,1"); //bloqueia
    }

    public void unblock() {

        sendMessage("AT+CRWP=9,71,1,0"); //desbloqueia

    }

    public void askSpeed() {
        sendMessage("AT+CRWP=9,119,1"); //Envia leitura da velocidade por intervalo de tempo

    }

    public void stopSpeed() {
        sendMessage("AT+CRWP=9,119,0"); //Para de ler velocidade

    }

    public void simulateVoice() {

        sendMessage("AT+CRWP=9,120,161");

    }

    public enum Step {
        LOGIN, MESSAGE, BLOCK, OK_BLOCK
    }
}
