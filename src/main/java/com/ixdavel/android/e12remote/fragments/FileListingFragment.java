/*
 * Lists the files in the presentation folder on external storage and reacts to text packets that a
 * BLE peripheral sends through RBLService. Each packet arrives in onDataReceivedBle, moves to the
 * UI thread and is routed by bleDataAvailable: displayFile collects a zip transfer that runs from
 * "startsFile" to "ZIP" and unpacks it into the folder, while displayData handles ratio and size
 * control packets and joins other chunks into a message that ends with "AEOM" or "EOM". A finished
 * message holding "IDs;" carries a download link and a zip name; if that file is not listed yet,
 * ParseString asks the user and DownLoadZipFile fetches it on a worker thread, posting list
 * updates through handler. getStringValue, outputStream and file_status persist across packets, so
 * the points where they are reset mark the end of one message. Tapping a list item opens the file
 * in a video or HTML fragment.
 */
package com.ixdavel.android.e12remote.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixdavel.android.e12remote.R;
import com.valvotix.blereceiver.DataReceiver;
import com.valvotix.blereceiver.RBLService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressLint("ValidFragment")
public class FileListingFragment extends Fragment implements AdapterView.OnItemClickListener ,DataReceiver{
    /**
     * Log tag; it ends in a space, so it runs straight into the message text.
     */
    private static final String TAG = "FileListingFragment ";
    private View rootView;
    /**
     * Characteristics of the connected device, keyed by UUID; every reply is written to the one
     * stored under RBLService.UUID_BLE_SHIELD_TX.
     */
    private Map<UUID, BluetoothGattCharacteristic> map;
    /**
     * Names shown in the list view. It is filled from the presentation folder and extended after
     * downloads and copies, and it is the same list object that a CrossHtmlFragment receives when
     * an item is opened.
     */
    public ArrayList<String> arrayList;
    private ListView listView;
    public ProgressDialog progressDialog;
    private ArrayAdapter adapter;
    private AlertDialog alert;
    private String idParameter = "";
    private String userNameParameter = "";
    private String passwordParameter = "";
    private String fileNameParameter = "";
    private String ipAddress = "";
    private boolean receivedIds;
    Timer T;
    /**
     * Height in pixels of this device's display, set in onCreateView before any ratio packet can
     * be handled.
     */
    private int remote_hght;
    /**
     * Height that the peripheral reports in "ratio;" or "i:ratio" packets, parsed from the field
     * after the first ';'.
     */
    private int peripheral_hght;
    int factor;
    private boolean setRatio;
    /**
     * File size taken from the last "size;" packet; checkFile logs it next to the length on disk.
     */
    public int size ;
    int remote_Ratio;
    int client_Ratio;
    /**
     * The presentation folder, ending in '/'; zip entry names are appended to it, and the
     * canonical-path checks compare against it.
     */
    private String path = Environment.getExternalStorageDirectory() + "/presentation/";
    private RBLService mBluetoothLeService;
    private String data;
    /**
     * Text of the message being assembled; each non-control chunk is appended until "AEOM" or
     * "EOM" completes it.
     */
    private StringBuilder getStringValue;

    private Handler handler;
    private String linkParametersfinalData = "";
    public int checkLength = 0;
    /**
     * Empty while no file transfer is running. bleDataAvailable sets it to "startsFile", which
     * sends every later packet to displayFile, and displayFile clears it on "ZIP".
     */
    private String file_status = "";
    /**
     * Running total of the lengths of chunks that contain five U+FFFD replacement characters,
     * which new String produces for bytes that are not valid text.
     */
    private int progressStatus = 0 ;
    /**
     * Zip name from the last "IDs;" message; DownLoadZipFile saves the download under this name.
     */
    private String zipFileName;
    private String DEVICE_TYPE;
    /**
     * Raw bytes received next to getStringValue: the zip payload during a file transfer, or the
     * bytes of a message's chunks otherwise.
     */
    private ByteArrayOutputStream outputStream;

    /**
     * The map and the service come from the caller and are kept as given; every BLE write goes
     * through them.
     */
    public FileListingFragment(Map<UUID, BluetoothGattCharacteristic> map, RBLService mBluetoothLeService) {
        this.map = map;
        this.mBluetoothLeService = mBluetoothLeService;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before the progressDialog check below, because it creates the dialog.
        rootView = inflater.inflate(R.layout.file_list, container, false);
        initViews();
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Registers this fragment to receive BLE data; onItemClick removes it again before
        // switching screens, and onDestroyView when the screen is left.
        mBluetoothLeService.setFileListLisner(this);
        // The display height is read before any BLE packet can be handled on the UI thread, so the
        // ratio branches always have remote_hght.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        remote_hght = metrics.heightPixels;
        Log.w("Display", String.valueOf(remote_hght));
        // The list is filled from disk before the adapter wraps it, so files already on disk
        // appear as soon as the view is shown.
        setFileList();
        // Created on the UI thread here, so runnables that DownLoadZipFile and downloadFailed post
        // from the worker thread run on the UI thread.
        handler = new Handler();
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, arrayList);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Unregisters before the view goes away so that no later packet reaches this fragment's
        // views.
        mBluetoothLeService.removeFileListLisner();
        super.onDestroyView();
    }

    private void initViews() {
        // Fresh buffers each time the view is created, so a message left half-received from an
        // earlier view does not carry over.
        getStringValue = new StringBuilder();
        outputStream = new ByteArrayOutputStream();
        arrayList = new ArrayList<>();
        listView = (ListView) rootView.findViewById(R.id.listView);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Getting files , Please wait...");
        // The dialog uses a spinner style, so the maximum of 100 does not show to the user.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(false);
    }

    public void setFileList() {
        // Creates the folder if it is missing; on a fresh device the list then stays empty.
        File fileLocation = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation/");

        if (!fileLocation.exists())
            fileLocation.mkdir();

        try {

            // If list returns null, for example when the folder could not be created, reading
            // files.length throws, and the catch below logs it and leaves the list empty.
            String[] files = fileLocation.list();
            if (files.length > 0) {

                for (int i = 0; i < files.length; i++) {
                    Log.d("Files", "FileName:" + files[i]);
                    arrayList.add(files[i]);
                }

            }

        } catch (Exception  ex ) {
            Log.e("Exception", ":" + ex.toString());
        }


    }

    /**
     * Routes one raw packet. The order of the tests matters: "startsFile" is checked first, any
     * non-empty file_status then claims every packet for the zip transfer, and only after that are
     * "stopScan" and "video…" packets dropped before the rest goes to displayData.
     */
    private void bleDataAvailable(final byte[] value) {
        String stringValue = null;
        try {
            stringValue = new String(value);
            Log.e("String value", new String(value));
        } catch (Exception e) {
            Log.e("Exception", ":" + e.toString());
        }
        if (stringValue.equals("startsFile")) {
            file_status = stringValue;
            String response = "startosend";
            // Replies "startosend" so the peripheral starts sending the zip bytes.
            BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
            characteristic.setValue(response.getBytes());
            mBluetoothLeService.writeCharacteristic(characteristic);
        } else if (!file_status.equals("")) {
            displayFile(value);
        } else if (!stringValue.equals("stopScan") && !stringValue.startsWith("video")) {
            try {
                displayData(value);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Handles one packet outside a file transfer. Control packets ("ratio;", "size;",
     * "nothingBack", "i:ratio") are matched first, then the message terminators, and any other
     * chunk is buffered until a terminator arrives.
     */
    private void displayData(final byte[] byteArray) throws UnsupportedEncodingException {
        final String from_peripheral = new String(byteArray);

        // "ratio;H" gives the peripheral's height H. Both heights are divided by the common
        // factor; for example, if greatestCommonFactor returns 120 for heights 1920 and 1080,
        // remote_Ratio is 16 and client_Ratio is 9. The fragment then asks for a file name with
        // "filename;".
        if (from_peripheral.startsWith("ratio;")) {
            setRatio = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] sp = from_peripheral.split(Pattern.quote(";"));
                    peripheral_hght = Integer.parseInt(sp[1]);
                    factor = mBluetoothLeService.greatestCommonFactor(remote_hght, peripheral_hght);
                    remote_Ratio = remote_hght / factor;
                    client_Ratio = peripheral_hght / factor;
                    Log.w("Ratio", client_Ratio + " : " + remote_Ratio);
                    sendMessage("filename;");
                }
            });
        } else if (from_peripheral.startsWith("size;")) {
            // For "size;2048", sp[1] is "2048". A value that is not a number makes Integer.valueOf
            // throw on the UI thread.
            String[] sp = from_peripheral.split(";");
            String filesize = sp[1];
            size = Integer.valueOf(filesize);
        } else if (from_peripheral.contains("nothingBack")) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        } else if (from_peripheral.contains("i:ratio")) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String[] sp = from_peripheral.split(Pattern.quote(";"));
                    peripheral_hght = Integer.parseInt(sp[1]);
                    factor = mBluetoothLeService.greatestCommonFactor(remote_hght, peripheral_hght);
                    remote_Ratio = remote_hght / factor;
                    client_Ratio = peripheral_hght / factor;
                    Log.w("Ratio", client_Ratio + " : " + remote_Ratio);
                    String response = "ratio;" + remote_hght;
                    BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
                    characteristic.setValue(response);
                    mBluetoothLeService.writeCharacteristic(characteristic);

                }
            });

        }

        // Control packets above are not appended to the text message below.
        else if (from_peripheral.contains("AEOM")) {
            // "AEOM" ends a message sent by an Android peripheral. The marker is removed from the
            // last chunk, the text is completed and both buffers are cleared before the "IDs;"
            // check, so the next message starts empty. This branch sends no acknowledgement.
            DEVICE_TYPE = "Android";
            String html_anchor = from_peripheral.replace("AEOM","");
            getStringValue .append(html_anchor);
            System.out.println("getStringValue : "+getStringValue);
            data = new String(getStringValue);
            getStringValue.setLength(0);
            outputStream.reset();

            if (data.contains("IDs;")) {
                Log.e("StringBuilder", data);
                // For "IDs;<url>;deck.zip", array[1] is the link and array[2] is "deck.zip". A
                // message with fewer than three fields makes this indexing throw.
                String[] array = data.split(";");
                String downloadUrl = array[1];
                zipFileName = array[2];
                getStringValue.setLength(0);
                outputStream.reset();
                // ParseString may show the download dialog; it does so only when neither
                // "deck.zip" nor "deck" is in the list.
                ParseString(downloadUrl, zipFileName);
                Log.e("FinalData", ": " + linkParametersfinalData);
                getStringValue.setLength(0);
                outputStream.reset();

                receivedIds = true;

            }

        }

       else if (from_peripheral.equals("EOM")) {
           // required string value
            DEVICE_TYPE = "iOS";
            // This local copy hides the field data; the field keeps the last "AEOM" message.
            String data = getStringValue.toString();
            // required data in array
            if (outputStream == null) {
                Log.e(TAG, "data is array");
            }
            // Decodes the buffered bytes as UTF-8 for logging only; the decision below uses the
            // text in getStringValue.
            String value = outputStream.toString("UTF-8");
            System.out.println(value);
            Log.e(TAG, "Array : " + value);
            Log.e("FileList data", data);
            String response;
            // The reply tells the peripheral whether the message carried IDs ("receivedAndroidID")
            // or not ("receivedAndroid"); both paths clear both buffers.
            if (data.contains("IDs;")) {
                response = "receivedAndroidID";
                String[] array = data.split(";");
                String downloadUrl = array[1];
                zipFileName = array[2];
                getStringValue.setLength(0);
                outputStream.reset();
                ParseString(downloadUrl, zipFileName);
                Log.e("FinalData", ": " + linkParametersfinalData);
                getStringValue.setLength(0);
                outputStream.reset();

                receivedIds = true;
            } else {
                response = "receivedAndroid";
                getStringValue.setLength(0);
                outputStream.reset();
            }

            BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
            if (response != null) {
                characteristic.setValue(response.getBytes());
                mBluetoothLeService.writeCharacteristic(characteristic);
            }
        }
        else if(!from_peripheral.equalsIgnoreCase("receivedAndroid")){
            // Each chunk goes into both buffers: as text into getStringValue and as raw bytes into
            // outputStream.
            getStringValue.append(from_peripheral);
            try {
                outputStream.write(byteArray);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only progressStatus is changed on the UI thread; nothing in this class reads it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (from_peripheral.contains("\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD")) {
                        int length =  from_peripheral.length();
                        progressStatus  = progressStatus + length;
                    }

                }
            });

        }

    }


    /**
     * Handles one packet while a file transfer is active. "ZIP" ends the transfer, and every other
     * packet except a repeated "startsFile" is appended to outputStream as raw bytes.
     */
    private void displayFile(byte[] value) {
        final String from_peripheral = new String(value);
        if (from_peripheral.equals("ZIP")) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = df.format(c.getTime());
            System.out.println("Current Time : " + formattedDate);
            // Clearing file_status first sends later packets back to displayData, even if
            // unzipping fails below.
            file_status = "";
            DEVICE_TYPE = "iOS";
            byte[] arrayDataFromiOS = outputStream.toByteArray();
            int filesize = arrayDataFromiOS.length;
            System.out.println("filesize" + filesize);
            Log.w("ZIP", new String(arrayDataFromiOS));
            Log.w("outputStream", new String(outputStream.toByteArray()));
            ByteArrayInputStream bais = new ByteArrayInputStream(arrayDataFromiOS);
            // 10 MiB; one buffer of this size is allocated for each file entry.
            int BUFFER_SIZE = 1024 * 1024 * 10;


            try {
                //create a zip input stream over the received bytes

                ZipInputStream zipinputstream = new ZipInputStream(bais);

                ZipEntry zipentry = zipinputstream.getNextEntry();
                //iteratively get files when available
                while (zipentry != null) {
                    //create a directory in case there exists a directory
                    //as a part of hierarchy
                    if (zipentry.isDirectory()) {
                        // Directory entries only create the folder; _dirChecker skips any name
                        // that leads outside the presentation folder.
                        _dirChecker(zipentry.getName());


                    } else {
                        BufferedInputStream bis = new BufferedInputStream(bais);
                        byte[] bufferData = new byte[BUFFER_SIZE];
                        String fileName = zipentry.getName();
                        // path already ends in '/', so the separator doubles it; getCanonicalPath
                        // below normalises that before the comparison.
                        File newFile = new File(path + File.separator + fileName);
                        // skip entries that would be written outside the presentation folder
                        if (newFile.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                            // Create directories for sub directories in zip
                            new File(newFile.getParent()).mkdirs();
                            //write the current file data to a file
                            FileOutputStream fileoutputstream = new FileOutputStream(newFile);
                            int size;
                            try {
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // so this loop copies exactly one entry's data.
                                while ((size = zipinputstream.read(bufferData, 0, bufferData.length)) > -1) {
                                    fileoutputstream.write(bufferData, 0, size);
                                }
                            } finally {
                                fileoutputstream.close();
                            }
                        }
                        bis.close();
                    }
                    //read next entry
                    zipentry = zipinputstream.getNextEntry();
                }//while

                zipinputstream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!new File(path).exists())
                new File(path).mkdir();
            // Both buffers are cleared so the next transfer or message starts empty.
            getStringValue.setLength(0);
            outputStream.reset();
            // Acknowledges the transfer with the same "receivedAndroid" reply used for plain
            // messages.
            String response = "receivedAndroid";
            BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);

            characteristic.setValue(response.getBytes());
            mBluetoothLeService.writeCharacteristic(characteristic);
        } else {
            // A repeated start marker is only logged and kept out of the zip bytes.
            if (from_peripheral.equals(file_status)) {
                Log.e("Value", from_peripheral);

            } else {
                try {
                    outputStream.write(value);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (from_peripheral.contains("\uFFFD\uFFFD\uFFFD\uFFFD\uFFFD")) {
                            int length =  from_peripheral.length();
                            progressStatus  = progressStatus + length;
                        }


                    }
                });
            }
        }
    }

    /**
     * Writes data to the TX characteristic. A missing characteristic shows a toast, and a failing
     * write is only logged.
     */
    public void sendMessage(String data) {

        BluetoothGattCharacteristic characteristic = map.get(RBLService.UUID_BLE_SHIELD_TX);
        if (characteristic == null) {
            Toast.makeText(getActivity(), "Device is not connected", Toast.LENGTH_SHORT).show();
        } else {
            try {

                characteristic.setValue(data);
                mBluetoothLeService.writeCharacteristic(characteristic);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks whether to fetch the missing file from the server. The builder is set up on the calling
     * thread, but the dialog is created and shown on the UI thread and kept in alert so
     * DownLoadZipFile can dismiss it.
     */
    private void transferFileOption(final String downloadUrl) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());
        alertDialogBuilder.setTitle("File Not Found");
        // The "Server" choice is the negative button; only that choice starts a download.
        alertDialogBuilder.setMessage("Do you want to download file \n   via").setCancelable(false).setNegativeButton("Server", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // the download runs off the UI thread
                new Thread(new Runnable() {
                    public void run() {
                        DownLoadZipFile(downloadUrl);
                    }
                }).start();
            }
        }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert = alertDialogBuilder.create();
                if (!alert.isShowing()) {
                    alert.show();
                }
            }
        });

    }

    /**
     * Downloads downloadUrl into the presentation folder under zipFileName, taken from the last
     * "IDs;" message, and then adds the file to the list. Runs off the UI thread: the dialogs and
     * the list are changed through handler.
     */
    public void DownLoadZipFile(String downloadUrl) {

        // Posted to handler because this method runs on the worker thread started from the dialog.
        handler.post(new Runnable() {
            public void run() {
                if(!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
        try {
            // Permits network and disk I/O on the current thread, a worker started from the
            // dialog click.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The same folder as path, without the trailing '/'.
            File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            URL url = null;

            Log.e(TAG, "URL :" + downloadUrl);

            url = new URL(downloadUrl);
            URLConnection urlConnection = url.openConnection();
            InputStream is = urlConnection.getInputStream();
            System.out.println("Content Length [" + urlConnection.getContentLength() + "]");
            byte[] buffer = new byte[1024];
            int readed;
            // Saved under zipFileName from the last "IDs;" message, not under a name taken from
            // the link.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/presentation/" + zipFileName);
            // A name like "../deck.zip" resolves outside the folder, fails this test and raises an
            // IOException, which reaches downloadFailed.
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                is.close();
                throw new IOException("Invalid file name: " + zipFileName);
            }
            FileOutputStream os = new FileOutputStream(file);
            try {
                // Copies in 1 KiB blocks until read returns -1; the finally block closes both
                // streams even if a write fails.
                while ((readed = is.read(buffer)) != -1) {
                    os.write(buffer, 0, readed);
                }
                os.flush();
            } finally {
                os.close();
                is.close();
            }
            Log.e(TAG, "download finished");
            // The list changes run on the UI thread. alert is always set by this point, because
            // this method is only reached from that dialog's button.
            handler.post(new Runnable() {
                public void run() {
                    if(progressDialog.isShowing()) {

                        progressDialog.dismiss();
                    }

                    arrayList.add(file.getName());
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);
                    if (alert.isShowing()) {
                        alert.dismiss();
                    }
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            downloadFailed();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            downloadFailed();
        } catch (IOException e) {
            e.printStackTrace();
            downloadFailed();
        }

    }

    /**
     * Stops the progress dialog of a failed download and tells the user.
     */
    private void downloadFailed() {
        handler.post(new Runnable() {
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Uses the dialog's context, so the toast needs no call to getActivity from this
                // worker path.
                Toast.makeText(progressDialog.getContext(), "Download failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the download dialog only when the trimmed name is not in the list, either with or
     * without ".zip". For " deck.zip ", s is "deck.zip" and file is "deck", so an unzipped "deck"
     * entry also counts as present. The progress dialog is dismissed in every case.
     */
    public void ParseString(String downloadUrl, String zipFileName) {
        Log.e("Parse string", downloadUrl + " : " + zipFileName);
        Log.e("Trim ZipFileParse", zipFileName.trim());
        String s = zipFileName.trim();
          if (progressDialog.isShowing()) {

              progressDialog.dismiss();
           }
        if (!arrayList.contains(s)) {
                String file = s.replace(".zip", "");
             Log.e(TAG, "file name : " + file);
              if (!arrayList.contains(file)) {

                    transferFileOption(downloadUrl);
              }
        }

    }

    /**
     * Creates a folder for a zip directory entry. A name that resolves outside the presentation
     * folder, or whose canonical path cannot be computed, is skipped.
     */
    private void _dirChecker(String dir) {

        File f = new File(path + dir);
        try {
            if (!f.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }




    /**
     * Checks whether a growing file has stopped growing: each call saves its length in
     * checkLength, and when the next call sees the same length, timer T is cancelled and the file
     * is copied into the presentation folder under fileNameParameter. T must be set before the
     * length repeats.
     */
    private void checkFile(final File path) {
        if (path.exists()) {
            // This test has no effect; only the checkLength comparison below decides.
            if (path.length() == size) {

            }

            if (path.length() == checkLength) {
                Log.e("FileListingFragment ", "found it size in if : " + size + ":::" + path.length());
                T.cancel();
                try {
                    copyFile(path, new File(Environment.getExternalStorageDirectory().getPath() + "/presentation/" + fileNameParameter));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            } else {
                Log.e("FileListingFragment ", "found it size in else : " + size + ":::" + path.length());
                checkLength = (int) path.length();
            }
        }

    }

    /**
     * Copies sourceFile to destFile through file channels, creating the parent folders and the
     * file first, then adds fileNameParameter to the list and refreshes it. The list is changed
     * only when transferFrom returns without an exception.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // A single transferFrom call from position 0 for the whole source size.
            destination.transferFrom(source, 0, source.size());

            arrayList.add(fileNameParameter);
            adapter.notifyDataSetChanged();
            listView.setAdapter(adapter);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The tap is ignored with a toast when RBLService reports the map's device as not
        // connected.
        String filename = arrayList.get(position);
        if (!mBluetoothLeService.checkBleConnectivity(map)) {
            Toast.makeText(getActivity(), "Device Not Connected", Toast.LENGTH_SHORT).show();
        } else {
            // Any name containing ".mp4" opens the video fragment; every other name opens the HTML
            // fragment.
            if (arrayList.get(position).contains(".mp4")) {
                // Removes the BLE listener before switching fragments, so packets stop reaching
                // this fragment while the next one takes over.
                mBluetoothLeService.removeFileListLisner();
                Fragment fragment = new CrossVideoFragment(mBluetoothLeService, filename, map, idParameter, userNameParameter, passwordParameter, fileNameParameter, ipAddress);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else {
                mBluetoothLeService.removeFileListLisner();
                Fragment fragment = new CrossHtmlFragment(mBluetoothLeService, filename, map, idParameter, userNameParameter, passwordParameter, fileNameParameter, ipAddress);
                ((CrossHtmlFragment) fragment).arrayList = arrayList;
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }

        }
    }

	@Override
	public void onDataReceivedBle(BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic) {
		
		 // Parsing and all state changes are moved to the UI thread. The value is read when the
		 // runnable runs, not when the callback fires.
		 getActivity().runOnUiThread(new Runnable() {
             @Override
             public void run() {

                  Log.e("Data Coming", ":" + characteristic.getValue());
                 bleDataAvailable(characteristic.getValue());

             }
     });
	}
}
