/*
 * Runs one acquisition session with a wearable sensor. The user picks simple or continuous mode,
 * then the location permission and GPS are checked, nearby VSM devices are scanned, and the chosen
 * one is connected through DeviceConnectManager. Each stream value is merged into one DataModel,
 * and a snapshot of it is appended to queueFile and dispatched for upload. A one-second Handler
 * loop, mRunnable, drives a progress dialog: first signal quality, then upload progress. The
 * upload service reports that progress by local broadcast, and the receiver then drops the sent
 * records. The activity ends by returning the DataModel's string as its result.
 */
package br.com.pellero.poc.hapvida;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.pellero.poc.hapvida.utils.LogUtils;
import br.com.pellero.poc.hapvida.utils.MqttHelper;

import ch.hevs.biovotion.vsm.ble.scanner.VsmDiscoveryListener;
import ch.hevs.biovotion.vsm.ble.scanner.VsmScanner;
import ch.hevs.biovotion.vsm.core.VsmConnectionState;
import ch.hevs.biovotion.vsm.core.VsmDescriptor;
import ch.hevs.biovotion.vsm.core.VsmDevice;
import ch.hevs.biovotion.vsm.core.VsmDeviceListener;
import ch.hevs.biovotion.vsm.protocol.stream.StreamValue;
import ch.hevs.biovotion.vsm.protocol.stream.units.Algo1;
import ch.hevs.biovotion.vsm.protocol.stream.units.Algo2;
import ch.hevs.biovotion.vsm.protocol.stream.units.RawBoard;
import ch.hevs.biovotion.vsm.stream.StreamController;
import ch.hevs.biovotion.vsm.stream.StreamListener;
import ch.hevs.ble.lib.exceptions.BleScanException;
import ch.hevs.ble.lib.scanner.Scanner;

import com.squareup.tape2.ObjectQueue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.joda.time.DateTime;

/**
 * Serves as both the connection listener (VsmDeviceListener) and the data listener
 * (StreamListener). Its boolean flags are shared between UI callbacks, device callbacks and the
 * Handler loop.
 */
public class MainActivity extends BaseActivity implements VsmDeviceListener, StreamListener {

        private String TAG = this.getClass().getSimpleName();
        /**
         * Tags the location permission request so onRequestPermissionsResult can match the reply.
         */
        private final int permissionsRequestCode=10;
        /**
         * Used by onCreate to turn Bluetooth on, by the Conectar check and by the scanner field
         * below. Java runs field initializers in text order, so this is set before vsmScanner is
         * built.
         */
        private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        /**
         * Holds the shared device instance taken in onCreate; connect gives it the chosen
         * descriptor.
         */
        private VsmDevice vsmDevice;
        /**
         * Created lazily on the first connect and reused after that. Error and disconnect paths
         * close it but leave the reference in place.
         */
        private DeviceConnectManager deviceConnectManager;
        /**
         * Only set when a connection reports that its stream is ready.
         */
        private StreamController streamController;
        /**
         * The single record every stream value writes into. Each value type overwrites only its
         * own fields, and sendActivityResult swaps in a fresh instance after serializing it.
         */
        private DataModel biovotionData;
        /**
         * The list item picked last. It outlives closing and reopening the device dialog, so an
         * earlier pick still counts for Conectar.
         */
        private VsmDescriptor desc;
        /**
         * Set by the loading dialog's Retornar button; asks to disconnect and finish even when
         * quality is not yet good.
         */
        private boolean forceSend = false;
        /**
         * Recomputed on every stream value from readyToSendResult. While true, the loop shows
         * upload progress instead of quality.
         */
        private boolean readyToSend = false;
        /**
         * Set to true only by the continuous-mode button. In that mode, good quality alone does
         * not trigger a disconnect.
         */
        private boolean continuousSending = false;
        /**
         * Set once, just before forgotDevice is requested. After that, stream values are no longer
         * queued and the disconnect is not requested again.
         */
        private boolean disconnecting = false;

        /**
         * Created in onResume. Every method that touches it assumes a resume has already happened.
         */
        private ProgressDialog nDialog;
        /**
         * Backs the list in the device dialog. It is replaced each time the dialog is rebuilt, so
         * toSet always feeds the list on screen.
         */
        private ArrayAdapter<VsmDescriptor> arrayAdapter;
        /**
         * Every device found, with no duplicate address. It survives dialog rebuilds and is used
         * to refill a new adapter.
         */
        private ArrayList<VsmDescriptor> descriptorList = new ArrayList<>();
        private ListView myListView;
        /**
         * Listens for the upload service's status broadcasts. It is registered in onCreate and
         * unregistered in onDestroy.
         */
        DataStreamingStateReceiver dataStreamingStateReceiver = new DataStreamingStateReceiver();


        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // A fresh model before any callback can write to it.
                biovotionData = new DataModel();
                String projectId =  getResources().getString(R.string.projectId);
                String deviceId =  getResources().getString(R.string.deviceId);
                // Sets up the MQTT helper with the project and device ids read from string
                // resources.
                MqttHelper.init(projectId, deviceId);
                // Opens the persistent queue named "workout-data". Stream values are appended to
                // queueFile, and the receiver trims it.
                createQueue("workout-data");
                // Registered before any upload can start, so no status broadcast is missed.
                LocalBroadcastManager.getInstance(this).registerReceiver(dataStreamingStateReceiver,
                  new IntentFilter("br.com.pellero.poc.hapvida.enums.UploadDataService.ACTION"));

                // BluetoothAdapter.enable returns before the radio is actually on, which is why
                // the Conectar handler checks isEnabled again.
                if(!mBluetoothAdapter.isEnabled())
                        mBluetoothAdapter.enable();

                vsmDevice = VsmDevice.sharedInstance();
                // Nothing else starts until a mode is chosen.
                modeDialog();
        }

        /**
         * Shows whether the MQTT client is connected and offers three choices. Simple mode leaves
         * continuousSending as it is, continuous mode sets it, and Voltar returns at once with the
         * current model. The dialog cannot be cancelled, so one of the three must be chosen.
         */
        private void modeDialog(){
                // A null client counts as not connected.
                boolean clientConnection = (client!=null&&client.isConnected());
                new AlertDialog.Builder(this)
                        .setTitle("Modo de Aquisição")
                        .setMessage("Conexão com a base: "+(clientConnection?"Conectado":"Não conectado")+"\n\nEscolha o modo desejado" )
                        .setPositiveButton("Modo simples", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        permissionsCheck();
                                } })
                        .setNegativeButton("Modo Contínuo", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        continuousSending=true;
                                        permissionsCheck();
                                } })
                        .setNeutralButton("Voltar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        sendActivityResult();
                                } })
                        .setCancelable(false)
                        .show();
        }

        /**
         * Shows the list of found devices. Tapping an item only records it in desc. Conectar
         * checks that something was picked and that Bluetooth is on, and on failure shows a
         * message whose OK rebuilds this dialog. On success it starts the one-second loop and then
         * connects.
         */
        public void deviceDialog() {
                AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflates the list layout, using the bt_list view as its parent.
                View ViewLayout = inflater.inflate(R.layout.layout,
                  findViewById(R.id.bt_list));

                popDialog.setTitle("Dispositivos Encontrados");
                popDialog.setView(ViewLayout);

                myListView = ViewLayout.findViewById(R.id.BTList);
                // A new adapter per dialog, filled from descriptorList below, and then by toSet
                // while scanning continues.
                arrayAdapter = new ArrayAdapter<VsmDescriptor>(this, android.R.layout.simple_list_item_1);
                myListView.setAdapter(arrayAdapter);
                myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                                Log.d(TAG, "Posição: "+ position);
                                // Records the choice only; the connection waits for the Conectar
                                // button.
                                desc=(VsmDescriptor) parent.getItemAtPosition(position);
                              
                        }
                });
                for(VsmDescriptor device:descriptorList)
                        arrayAdapter.add(device);

                popDialog.setPositiveButton("Conectar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                // The button press has already closed this dialog, so after the
                                // warning it is built again.
                                if(desc==null){
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setMessage("Nenhum dispositivo selecionado")
                                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                                deviceDialog();
                                                        }
                                                }).show();
                                }else{
                                        if(mBluetoothAdapter.isEnabled()){
                                                dialog.dismiss();
                                                // The loop starts before connect. While the device
                                                // is still connecting, its first tick shows the
                                                // loading dialog.
                                                mHandler.post(mRunnable);
                                                connect(desc);
                                        }else{
                                                new AlertDialog.Builder(MainActivity.this)
                                                  .setTitle("Bluetooth desligado")
                                                  .setMessage("É necessário ativar o bluetooth para connectar")
                                                  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {
                                                                  deviceDialog();
                                                          }
                                                  }).show();
                                        }
                                }

                        }
                });

                // Stops any running scan and goes back to mode selection; the devices found so far
                // are kept.
                popDialog.setNegativeButton("Voltar às opções de modos", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (vsmScanner.isScanning())
                                        vsmScanner.stopScanning();
                                modeDialog();
                        }
                });

                popDialog.setCancelable(false);
                popDialog.create();
                popDialog.show();

        }

        /**
         * Adds a descriptor only if no stored one has the same address, and returns false for a
         * repeat. For example, a second advertisement from an address already listed is ignored.
         * It needs arrayAdapter to exist, which holds because scanning is only started after
         * deviceDialog has been built.
         */
        public boolean toSet(ArrayList<VsmDescriptor> list, VsmDescriptor desc) {
                for (VsmDescriptor descriptor : list) {
                        if (descriptor.address().equals(desc.address()))
                                return false;
                }
                // The new device goes into both the backing list and the visible adapter.
                list.add(desc);
                arrayAdapter.add(desc);
                arrayAdapter.notifyDataSetChanged();
                return true;
        }


        /**
         * Shows whichever builder errorAlertDialog holds when it runs, then drops any other
         * pending posts of itself. If several errors come in quickly, the latest message wins.
         */
        Runnable errorRunnable = new Runnable(){
                @Override
                public void run(){
                        errorAlertDialog.show();
                        mHandler.removeCallbacks(errorRunnable);
                }
        };

        AlertDialog.Builder errorAlertDialog;
        /**
         * Stops the loop and builds a non-cancellable dialog whose OK ends the activity with the
         * current model. The dialog is shown through a Handler post rather than directly.
         */
        private void errorDialog(String message){
                mHandler.removeCallbacks(mRunnable);
                errorAlertDialog = new AlertDialog.Builder(MainActivity.this)
                  .setCancelable(false)
                  .setTitle("Erro")
                  .setMessage(message)
                  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                                  dialog.dismiss();
                                  sendActivityResult();
                          }
                  });
                mHandler.post(errorRunnable);
        }

        /**
         * Needs nDialog from onResume. Retornar sets forceSend. If the device is already
         * disconnected, the activity finishes at once. Otherwise a single disconnect is requested,
         * and onVsmDeviceDisconnected then decides whether to finish or keep waiting for the
         * upload.
         */
        private void setupLoadingDialog(){


                nDialog.setMessage("Aguardando dispositivo");
                nDialog.setTitle("Carregando dados");
                nDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Retornar",
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        forceSend=true;
                                        if(vsmDevice!=null&&vsmDevice.isDisconnected()) {
                                                sendActivityResult();
                                                mHandler.removeCallbacks(mRunnable);
                                        }
                                        else
                                                shouldIDisconnectEverion();
                                }
                        });
                nDialog.setIndeterminate(false);
                nDialog.setCancelable(false);

                nDialog.show();
        }

        /**
         * Shows each quality as OK when its value is 50 or more and "Não OK" below that; for
         * example, 49 is not OK and 50 is OK. The list appears only if the last stream value is at
         * most 2000 ms old. Otherwise the default message asks the user to check that the device
         * is placed correctly.
         */
        private void updateLoadingDialog(){

                String result = "Dispositivo não está mandando dados.\nVerifique se está corretamente posicionado";

                // Before any value has arrived, the timestamp is set to now. The parse below then
                // has a value, and the first tick counts as fresh.
                if(biovotionData.getTimestamp()==null)
                        biovotionData.setTimestamp(DateTime.now().toString());
                if(biovotionData!=null&&DateTime.now().getMillis()-DateTime.parse(biovotionData.getTimestamp()).getMillis()<=2000){
                        String heartRateQuality = biovotionData.getHeartRateQuality()<50?"Não OK":"OK";
                        String spO2Quality = biovotionData.getSpO2Quality()<50?"Não OK":"OK";
                        String activityClassQuality = biovotionData.getActivityClassQuality()<50?"Não OK":"OK";
                        String respirationRateQuality = biovotionData.getRespirationRateQuality()<50?"Não OK":"OK";
                        String energyQuality = biovotionData.getEnergyQuality()<50?"Não OK":"OK";
                        String hrvQuality = biovotionData.getHrvQuality()<50?"Não OK":"OK";
                        result = String.format("Batimentos: %s\nOxigenação: %s\nC. Atividade: %s\nRespiração: %s\nEnergia: %s\nHRV: %s",heartRateQuality,spO2Quality,
                          activityClassQuality,respirationRateQuality,energyQuality,hrvQuality);
                }
                nDialog.setMessage(result);
        }

        /**
         * Finishes only when the queue is empty and the last upload status is "complete". In
         * continuous mode it also needs forceSend. Otherwise it shows the status and remaining
         * count; mRunnable's next tick checks again.
         */
        private void cloudUploading(){

                // With no queueFile this branch is never taken, and the dialog keeps showing
                // progress.
                if(queueFile != null && queueFile.size()==0 && currentQueueState.equals("complete")){
                        if(!continuousSending||forceSend){
                        nDialog.dismiss();
                                mHandler.removeCallbacks(mRunnable);
                                // If the device is still connected, only the dialog and the loop
                                // stop. Finishing is then left to the clean-disconnect branch of
                                // onVsmDeviceDisconnected.
                                if(vsmDevice.isDisconnected())
                                     sendActivityResult();

                         }

                }else{
                        String traducao = "";
                        // A state not in this list shows up as an empty string.
                        switch (currentQueueState){
                                case "started":
                                        traducao = "Iniciado";
                                        break;
                                case "connecting":
                                        traducao = "Conectando";
                                        break;
                                case "error":
                                        traducao = "Erro";
                                        break;
                                case "sending":
                                        traducao = "Enviando";
                                        break;
                                case "complete":
                                        traducao = "Envio completo";
                                        break;
                                default:
                                        break;
                        }
                        // For example, with three records still queued, the last line reads
                        // "Pacotes restantes: 3".
                        String message = String.format("Aguardando upload para a nuvem\nEstado atual: %s\nPacotes restantes: %d",traducao,queueFile!=null?queueFile.size():0);
                        nDialog.setMessage(message);
                        // Simple mode forces dispatch on every tick, so the last records go up too.
                        // Continuous mode relies on the dispatch done for each stream value.
                        if(!continuousSending)
                        checkDispatchQueue(true);
                        System.gc();
                }
        }
        /**
         * Created with the activity on the main thread, so every post to it runs on the UI thread.
         * It carries the loop and the error dialogs.
         */
        private Handler mHandler = new Handler();
        /**
         * Each tick takes one of three paths. With no dialog shown and the device not connected,
         * it sets up the loading dialog. Once readyToSend is true, it reports upload progress.
         * Otherwise, while connected, it refreshes the quality readout.
         */
        private Runnable mRunnable = new Runnable(){

                @Override
                public void run(){
                        // Posted first, so a removeCallbacks made during this tick stops the loop.
                        mHandler.postDelayed(this, 1000);
                        if(vsmDevice!=null) {
                                if (!nDialog.isShowing()&&!vsmDevice.isConnected()) {
                                        setupLoadingDialog();
                                } else {
                                        if (readyToSend)
                                                cloudUploading();
                                        else if(vsmDevice.isConnected())
                                                updateLoadingDialog();

                                }
                        }
                }
        };


        /**
         * Yes opens the system location settings and at once shows the device dialog and starts
         * scanning, without waiting for the user to come back. No explains why location is needed
         * and returns to mode selection, stopping any scan.
         */
        public void gpsDialog() {
                new AlertDialog.Builder(this)
                  .setTitle("GPS DESATIVADO")
                  .setMessage("O GPS esta' desativado.\nDeseja ativa-lo?")
                  .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                                  Intent callGPSSettingIntent = new Intent(

                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                  startActivity(callGPSSettingIntent);
                                  deviceDialog();
                                  if(!vsmScanner.isScanning())
                                          vsmScanner.startScanning();
                          }
                  })
                  .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {

                                  new AlertDialog.Builder(MainActivity.this)
                                    .setMessage("Para o funcionamento correto da busca por dispositivos é necessário ativar a localização\nRetornando para seleção de modos")
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                    modeDialog();
                                                    if(vsmScanner.isScanning())
                                                            vsmScanner.stopScanning();
                                            }
                                    }).setCancelable(false).show();

                          }
                  }).show();
        }
        @Override
        protected void onResume() {
                super.onResume();
                // The ProgressDialog is created on the first resume and kept on later ones, so a
                // dialog on screen stays the one that is updated. Every nDialog use depends on this
                // having run.
                if (nDialog == null)
                        nDialog = new ProgressDialog(this);
        }

        /**
         * Asks for permission only when both fine and coarse location are denied; having either
         * one is enough to go on. The rationale dialog's OK runs this check again. With permission
         * in place, the GPS provider must be on before the device dialog opens and scanning
         * starts.
         */
        private void permissionsCheck(){
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                  ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                                new AlertDialog.Builder(this)
                                  .setTitle("Acesso a localização necessário")
                                  .setMessage("Para o funcionamento do dispositivo é necessário a permissão do uso da localização")
                                  .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                                  permissionsCheck();
                                          }
                                  }).setCancelable(false).show();
                        } else {
                                // The answer arrives in onRequestPermissionsResult, which runs
                                // this check again when it was granted.
                                ActivityCompat.requestPermissions(this,
                                  new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION},
                                  permissionsRequestCode);
                        }
                } else {
                        LocationManager locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );
                        if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                                gpsDialog();
                        }else{
                                deviceDialog();
                                // Scanning starts only after deviceDialog has created the adapter
                                // that toSet writes to.
                                if(!vsmScanner.isScanning())
                                        vsmScanner.startScanning();
                        }

                }
        }

        @Override
        public void onDestroy() {
                super.onDestroy();
                // The receiver is removed first, so no late status can touch the queue during
                // teardown.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(dataStreamingStateReceiver);
                // Releases the loop, the scan, the device's service and listeners, and the MQTT
                // client.
                mHandler.removeCallbacksAndMessages(null);
                if (vsmScanner.isScanning())
                        vsmScanner.stopScanning();
                // Closes the connection manager only if a connect ever created it.
                if (deviceConnectManager != null)
                        deviceConnectManager.close();
                // A failure while disconnecting MQTT is logged and does not stop the destroy.
                try {
                        if (client != null) {
                                if (client.isConnected())
                                        client.disconnect();
                                client.close();
                        }
                } catch (MqttException e) {
                        Log.e(TAG, e.toString());
                }
                mCallback = null;
           }

        @Override
        public void onRequestPermissionsResult(int requestCode,
          String permissions[], int[] grantResults) {
                // Only the first grant result is checked. On a denial, no dialog or scan is
                // started.
                switch (requestCode) {
                        case permissionsRequestCode: {
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        permissionsCheck();
                                }
                                return;
                        }
                }
        }
        /**
         * The result code is the "request" extra of the launching intent, or 0 if it is missing.
         * The serialized model is returned, and the field is reset before finish. It needs nDialog
         * to exist.
         */
        private void sendActivityResult(){
                if(nDialog.isShowing())
                        nDialog.dismiss();
               int resultCode = this.getIntent().getIntExtra("request",0);

                        Intent intent = new Intent();
                        intent.putExtra("DataModel", biovotionData.toString());
                        biovotionData = new DataModel();
                        System.gc();
                        setResult(resultCode, intent);
                        finish();
        }

        /**
         * Stops scanning before connecting. The manager is built once, with a third argument of 10
         * * 1000, that is 10000, and is reused by later connects.
         */
        private void connect(VsmDescriptor desc) {
                vsmScanner.stopScanning();

                vsmDevice.setDescriptor(desc);

                if (deviceConnectManager == null)
                        deviceConnectManager = new DeviceConnectManager(this, vsmDevice, 10 * 1000);

                // This will connect to the device
                deviceConnectManager.connect();
                // Bind the manager to the current activity, to receive callbacks regarding device connect state
                deviceConnectManager.bind(this);
        }


        /**
         * Feeds each discovered device through toSet. A scan error shows a dialog whose OK ends
         * the activity.
         */
        private VsmScanner vsmScanner = new VsmScanner(mBluetoothAdapter, new VsmDiscoveryListener() {
                @Override
                public void onVsmDeviceFound(@NonNull Scanner scanner, @NonNull VsmDescriptor vsmDescriptor) {
                        toSet(descriptorList,vsmDescriptor);
                }

                @Override
                public void onScanStopped(@NonNull Scanner scanner) {
                        Log.d(TAG, scanner + " Stoped");
                }

                @Override
                public void onScanError(@NonNull Scanner scanner, @NonNull BleScanException e) {
                        Log.e(TAG, scanner + " failed");
                        errorDialog("Erro ao procurar por dispositivo\nVerifique se o bluetooth está ligado e tente novamente");
                }
        });

        boolean teste;

        @Override
        public void onVsmDeviceReady(@NonNull VsmDevice vsmDevice) {
                Log.d(TAG, vsmDevice + "is ready");

        }

        @Override
        public void onVsmDeviceConnecting(@NonNull VsmDevice vsmDevice) {
                Log.d(TAG, vsmDevice + " connecting");

        }

        /**
         * If the stream is not ready, no listener is added, so no values arrive from this
         * connection.
         */
        @Override
        public void onVsmDeviceConnected(@NonNull VsmDevice vsmDevice, boolean streamReady) {
                Log.d(TAG, vsmDevice + " connected");
                if(!streamReady)
                        return;
                streamController = vsmDevice.streamController();
                // If valid, add the current activity (Listener) to the stream controller listener list
                streamController.addListener(this);
        }

        @Override
        public void onVsmDeviceConnectionError(@NonNull VsmDevice vsmDevice, VsmConnectionState vsmConnectionState) {
                Log.d(TAG, vsmDevice + " Connection Error: " +  vsmConnectionState.statusCode());
                nDialog.dismiss();
                mHandler.removeCallbacks(mRunnable);
                mHandler.post(new Runnable(){

                                                      @Override
                                                      public void run(){
                                                              errorDialog("Erro de conexão com dispositivo\nTente novamente");
                                                      }
                });
                deviceConnectManager.forgotDevice();
                deviceConnectManager.close();
        }

        /**
         * Reason 0 closes the manager and keeps the loop running while MQTT is connected, Retornar
         * was not pressed and the upload is not finished. For example, state "sending" with five
         * records left keeps the loop going; state "complete" with an empty queue finishes. Every
         * other reason stops the loop, forgets the device, closes the manager and shows an error
         * that ends the activity.
         */
        @Override
        public void onVsmDeviceDisconnected(@NonNull VsmDevice vsmDevice, int reason) {
                Log.d(TAG, vsmDevice.state() + " disconnected");

                switch(reason){
                        case 0:
                                Log.d(TAG, "Desconectado corretamente");
                                Log.d(TAG, String.format("Vsm Device is disconected: %b",this.vsmDevice.isDisconnected()));
                                deviceConnectManager.close();
                                boolean clientConnected = client!=null&&client.isConnected();
                                // The queue size is read only when the state is "complete", so an
                                // unfinished upload is decided by the state alone.
                                if(clientConnected&&!forceSend&&!(currentQueueState!=null&&currentQueueState.equals("complete")&&queueFile.size()==0)) {
                                        // Replaces a loop that is still scheduled, so only one runs.
                                        mHandler.removeCallbacks(mRunnable);
                                        mHandler.post(mRunnable);

                                } else {
                                        mHandler.removeCallbacks(mRunnable);
                                        sendActivityResult();
                                }
                                break;
                        case 22:
                                Log.e(TAG, String.format("ERRO: %d", reason));
                                mHandler.removeCallbacks(mRunnable);
                                deviceConnectManager.forgotDevice();
                                deviceConnectManager.close();
                                errorDialog(reason+" :Tente novamente");
                                break;
                        case 133:
                                // In this branch, failures to forget or close are logged instead
                                // of stopping the error dialog from showing.
                                try{
                                        deviceConnectManager.forgotDevice();
                                }catch (NullPointerException e){
                                        Log.e(TAG,e.toString());
                                }
                                try{
                                        deviceConnectManager.close();
                                }catch (Exception e){
                                        Log.e(TAG,e.toString());
                                }
                                errorDialog(reason+" :Erro ao preparar dispositivo. Se este erro persistir, reinicie o Everion. Se ainda assim não resolver, despareei o dispositivo manualmente");
                                mHandler.removeCallbacks(mRunnable);
                                break;
                        case 8:
                                Log.e(TAG, String.format("ERRO: %d", reason));
                                mHandler.removeCallbacks(mRunnable);
                                errorDialog(reason+" :Falha na aquisição de dados. Verifique se o dispositivo ainda está ligado.\n Tente novamente");
                                deviceConnectManager.forgotDevice();
                                deviceConnectManager.close();
                                break;


                        default:
                                mHandler.removeCallbacks(mRunnable);
                                deviceConnectManager.forgotDevice();
                                deviceConnectManager.close();
                                errorDialog(reason+" :Tente novamente");
                                Log.e(TAG, String.format("Não mapeado : %d", reason));
                                break;
                }
        }

        /**
         * Merges one value into the shared model by its type: Algo1 covers heart rate, SpO2 and
         * activity, Algo2 covers respiration, energy and HRV, and RawBoard covers temperatures,
         * GSR and pressure. Each queued record is therefore a snapshot of the latest value of
         * every type. Afterwards the ready state is recomputed and a disconnect is considered.
         */
        @Override
        public void onStreamValueReceived(@NonNull StreamValue streamValue) {
                switch (streamValue.type) {
                        case Algo1: {
                                Algo1 algo1 = (Algo1) streamValue.unit;
                                biovotionData.setHeartRate(algo1.hr);
                                biovotionData.setHeartRateQuality(algo1.hrQuality);
                                biovotionData.setBloodPulseWave(algo1.bloodPulseWave);
                                biovotionData.setBloodPerfusion(algo1.bloodPerfusion);
                                biovotionData.setSpO2(algo1.spO2);
                                biovotionData.setSpO2Quality(algo1.spO2Quality);
                                biovotionData.setActivity(algo1.activity);
                                biovotionData.setActivityClass(algo1.classActivity);
                                biovotionData.setActivityClassQuality(algo1.classActivityQuality);
                                biovotionData.setSteps(algo1.steps);
                        }
                        break;

                        case Algo2: {
                                Algo2 algo2 = (Algo2) streamValue.unit;
                                biovotionData.setRespirationRate(algo2.respirationRate);
                                biovotionData.setRespirationRateQuality(algo2.respirationRateQuality);
                                biovotionData.setEnergy(algo2.energy);
                                biovotionData.setEnergyQuality(algo2.energyQuality);
                                biovotionData.setHrv(algo2.hrv);
                                biovotionData.setHrvQuality(algo2.hrvQuality);
                        }
                        break;

                        case RawBoard: {

                                RawBoard rawBoard = (RawBoard) streamValue.unit;
                                biovotionData.setLocalTemperature(rawBoard.localTemp);
                                biovotionData.setBarometerTemperature(rawBoard.barometerTemp);
                                biovotionData.setGsrAmplitude(rawBoard.gsrAmplitude);
                                biovotionData.setGsrPhase(rawBoard.gsrPhase);
                                // Computes (phase * 256 + amplitude) / 3000. For example, phase 20
                                // and amplitude 40 give 5160 / 3000, which is 1.72.
                                biovotionData.setGsrImpedance((rawBoard.gsrPhase * 256 + rawBoard.gsrAmplitude) / 3000.0);
                                biovotionData.setObjectTemp(rawBoard.objectTemp);
                                biovotionData.setMbar(rawBoard.mbar);
                        }
                        break;

                        default:
                                Log.d(TAG, "SWITCH..DEFAULT");
                }
                // Stamped for every value, including unknown types. updateLoadingDialog uses it
                // for its 2-second freshness test.
                biovotionData.setTimestamp(DateTime.now().toString());
                    Log.d(TAG, biovotionData.toString());
                try {
                        if(!disconnecting) {
                                // Each value adds one queue record holding the whole serialized
                                // model. The false argument leaves the dispatch decision to
                                // checkDispatchQueue.
                                queueFile.add(biovotionData.toString().getBytes());
                                checkDispatchQueue(false);
                        }
                } catch (IOException e) {
                        e.printStackTrace();
                }
                // Can drop back to false if a later value lowers a quality below 50.
                readyToSend =  readyToSendResult();
                shouldIDisconnectEverion();

        }

        /**
         * Requests a disconnect when simple mode reaches good quality, or when Retornar was
         * pressed. The non-short-circuit & gives the same result as &&. The disconnecting flag
         * limits the request to a single forgotDevice call, so in continuous mode good quality
         * alone changes nothing.
         */
        private void shouldIDisconnectEverion(){
                if(((!continuousSending) & readyToSend) || (forceSend)) {
                        if (!disconnecting){
                                disconnecting =true;
                                deviceConnectManager.forgotDevice();
                        }
                }
        }

        Handler sendHandler = new Handler();
        /**
         * Runs the same disconnect check as shouldIDisconnectEverion. It also recomputes
         * readyToSend while false, and posts itself again every 1000 ms.
         */
        Runnable sendRunnable = new Runnable() {
                @Override
                public void run() {
                        if(!readyToSend)
                                readyToSend =  readyToSendResult();
                                if(((!continuousSending) & readyToSend) || (forceSend)) {
                                        if (!disconnecting){
                                                disconnecting =true;
                                                deviceConnectManager.forgotDevice();
                                        }
                                }
                                sendHandler.postDelayed(this, 1000);

                }
        };
        /**
         * True only if all six qualities are 50 or more and both local and barometer temperatures
         * are above 0. For example, all qualities at 80 with local temperature 0 gives false. Any
         * single false entry makes the result false.
         */
        private boolean readyToSendResult(){
                boolean result = true;
                ArrayList<Boolean> readyArray = new ArrayList<>();
                readyArray.add(biovotionData.getActivityClassQuality() >= 50);
                readyArray.add(biovotionData.getEnergyQuality() >= 50);
                readyArray.add(biovotionData.getHeartRateQuality() >= 50);
                readyArray.add(biovotionData.getHrvQuality() >= 50);
                readyArray.add(biovotionData.getRespirationRateQuality() >= 50);
                readyArray.add(biovotionData.getSpO2Quality() >= 50);
                readyArray.add(biovotionData.getLocalTemperature()>0);
                readyArray.add(biovotionData.getBarometerTemperature()>0);
                for (Boolean data: readyArray) {
                        if(!data)
                                result =  data;
                }
                return result;
        }

        /**
         * Raw stream messages are only logged; all data comes through onStreamValueReceived.
         */
        @Override
        public void onStreamMessageReceived(@NonNull ByteBuffer byteBuffer) {
                Log.d(TAG, "onStreamMessageReceived");

        }


        /**
         * Stores every status and the time it arrived. On "complete", the package id must equal
         * packageId, with -2 used when the extra is missing; a mismatch throws, is logged, and
         * skips removal. It then removes getRecordsSent() records from the head of the queue and
         * broadcasts the new size. On "error" it only broadcasts the size.
         */
        public class DataStreamingStateReceiver extends BroadcastReceiver {

                /**
                 * Private, so only the enclosing activity creates it.
                 */
                private DataStreamingStateReceiver() {}

                @SuppressLint({"NewApi", "DefaultLocale"})
                @Override
                public void onReceive(Context context, Intent intent) {
                        if(Objects.equals(intent.getAction(), "br.com.pellero.poc.hapvida.enums.UploadDataService.ACTION")) {
                                currentQueueState = intent.getStringExtra("br.com.pellero.poc.hapvida.enums.UploadDataService.STATUS");
                                currentQueueStateDate = new DateTime();
                                if (intent.getStringExtra("br.com.pellero.poc.hapvida.enums.UploadDataService.STATUS").equals("complete")) {
                                        try {
                                                // Critical if this won't hold true
                                                int refPackageId = intent.getIntExtra("br.com.pellero.poc.hapvida.enums.UploadDataService.PACKAGE_ID", -2);
                                                if (refPackageId != packageId)
                                                        throw new Exception(String.format("Critical situation, should not happen %d != %d", refPackageId, packageId));

                                                if (queueFile != null) {
                                                        // Wraps the same file with the converter so that
                                                        // whole records can be removed.
                                                        queue = ObjectQueue.create(queueFile, converter);
                                                        // ObjectQueue.remove(n) drops the n oldest records,
                                                        // the ones this upload covered.
                                                        queue.remove(getRecordsSent());
                                                        Intent intentLocal = new Intent("br.com.pellero.poc.hapvida.enums.UploadDataService.UPDATE_UI")
                                                        .putExtra("br.com.pellero.poc.hapvida.enums.UploadDataService.QUEUE_SIZE", queueFile.size());
                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentLocal);
                                                        if (queue.size() > 0) {
                                                        }
                                                }
                                        } catch (Exception ex) {
                                                LogUtils.LOGE(TAG, ex.getMessage());
                                        }
                                } else if (intent.getStringExtra("br.com.pellero.poc.hapvida.enums.UploadDataService.STATUS").equals("error")) {
                                        try {
                                                // Nothing is removed on error; the records stay
                                                // queued, and the UI only gets the current count.
                                                if (queueFile != null) {
                                                        Intent intentLocal = new Intent("br.com.pellero.poc.hapvida.enums.UploadDataService.UPDATE_UI")
                                                          .putExtra("br.com.pellero.poc.hapvida.enums.UploadDataService.QUEUE_SIZE", queueFile.size());

                                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intentLocal);
                                                        if (queue.size() > 0) {
                                                        }
                                                }
                                        } catch (Exception ex) {
                                                LogUtils.LOGE(TAG, ex.getMessage());
                                        }
                                }
                        }
                }
        }
}
