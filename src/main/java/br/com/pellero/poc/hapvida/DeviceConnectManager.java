/*
 * Drives the Bluetooth connection to one VSM device: connect binds the BLE service if needed, and
 * the service callback then starts the device connection, while an inner listener tracks the
 * connecting flag and builds the GapHandler once the device is connected. runDataStream reads
 * parameter 0 and then swaps in a fresh StreamDecoder that carries every stream listener
 * registered so far. unpair, forgotDevice and disconnect tear the link down step by step, and
 * close releases the service and listeners, after which the object cannot be used again.
 */
package br.com.pellero.poc.hapvida;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import ch.hevs.biovotion.vsm.core.VsmConnectionState;
import ch.hevs.biovotion.vsm.core.VsmDevice;
import ch.hevs.biovotion.vsm.core.VsmDeviceListener;
import ch.hevs.biovotion.vsm.parameters.Parameter;
import ch.hevs.ble.lib.core.BleService;

import com.biovotion.android.decoder.stream.StreamDecoder;
import com.biovotion.android.decoder.stream.StreamNativeListener;
import com.biovotion.android.gaphandler.GapHandler;
import com.biovotion.android.gaphandler.storage.simple.SimpleGapStorage;
import com.biovotion.android.gaphandler.storage.simple.SimpleLastCounterStorage;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DeviceConnectManager
{
  private static final String TAG = DeviceConnectManager.class.getSimpleName();

  private static final String PREFS_GAPS_TAG = "GapsTag";

  /**
   * Passed on unchanged to bleService.connect on each connection attempt.
   */
  private final int timeout;

  private BleService bleService;

  private Context context;
  private VsmDeviceListener deviceListener;
  private StreamDecoder streamDecoder;
  private DeviceParameterManager deviceParameterManager;
  private GapHandler gapHandler;
  private VsmDevice device;
  private SimpleGapStorage gapStorage;
  private SimpleLastCounterStorage counterStorage;

  /**
   * Comes from the return value of bleService.connect and is then updated by the inner listener's
   * callbacks.
   */
  private boolean isConnecting;
  private boolean isUnpairing;

  private BluetoothDevice unpairingDevice;

  /**
   * Kept here as well, so that the decoder built anew on each runDataStream call can be given all
   * of them.
   */
  private List<StreamNativeListener> streamNativeListeners = new ArrayList<>();

  public DeviceConnectManager(Context context, VsmDevice device, int timeout)
  {
    this.context = context;
    this.device = device;
    this.timeout = timeout;
    deviceParameterManager = new DeviceParameterManager(device);
  }

  private ServiceConnection mServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      bleService = ((BleService.LocalBinder) iBinder).getService();
      device.setBleService(bleService);

      Log.d(TAG, "onServiceConnected: initialize BLE service");
      // A failed initialization is only logged; the connection attempt below still runs.
      if (!bleService.initialize(context.getApplicationContext())) Log.e(TAG, "Unable to initialize Bluetooth");

      Log.d(TAG,
            String.format("Connecting to %s from activity %s", device.descriptor(), this.toString()));
      connectToDevice(device);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      bleService = null;
    }
  };

  /**
   * With a service already bound it connects at once; otherwise it binds the service, and the
   * connection starts later in onServiceConnected.
   */
  public void connect()
  {
    if (bleService != null)
    {
      connectToDevice(device);
    }else
    {
      Intent gattServiceIntent = new Intent(context, BleService.class);
      context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    device.addListener(mInnerDeviceListener);
  }


  public DeviceParameterManager parameterManager()
  {
    return deviceParameterManager;
  }

  /**
   * Null until the device has first reported connected, because only onVsmDeviceConnected builds
   * it.
   */
  public GapHandler gapHandler(){
    return gapHandler;
  }

  private void connectToDevice(VsmDevice device)
  {
    isConnecting = bleService.connect(device.descriptor().address(),
                                      timeout);
  }

  /**
   * Stores the connected device before writing the clear-white-list parameter, so forgotDevice can
   * then remove that device's bond.
   */
  public void unpair()
  {
    isUnpairing = true;

    unpairingDevice = bleService.getConnectedDevice();
    deviceParameterManager.writeParameter(DeviceParameterManager.PARAMETER_TYPE_CLEAR_WHITE_LIST, (byte) 1, null);
  }

  public void forgotDevice()
  {

    unpair();
    final BluetoothDevice device = unpairingDevice;
    try
    {
      // removeBond is looked up through reflection; any failure is only logged, and the disconnect
      // below still happens.
      Method m = device.getClass()
                       .getMethod("removeBond", (Class[]) null);
      m.invoke(device, (Object[]) null);
    } catch (Exception e)
    {
      Log.e(TAG, e.toString());
    }

    disconnect();

    isUnpairing = false;
    unpairingDevice = null;


  }

  /**
   * The same removal steps as the public forgotDevice, but for a given device and without the
   * unpair step first.
   */
  private void forgotDevice(BluetoothDevice device)
  {
    try
    {
      Method m = device.getClass()
                       .getMethod("removeBond", (Class[]) null);
      m.invoke(device, (Object[]) null);
    } catch (Exception e)
    {
      Log.e(TAG, e.toString());
    }

    disconnect();

    isUnpairing = false;
    unpairingDevice = null;
  }

  public void disconnect()
  {
    device.disconnect();
    isConnecting = false;
  }

  /**
   * Steps run in order, and the first exception skips the rest, except that a service that was
   * not bound is only logged. After this call context and bleService are null.
   */
  public void close()
  {
    try {
      try {
        context.unbindService(mServiceConnection);
      } catch (IllegalArgumentException e) {
        Log.e(TAG, e.toString());
      }
      device.removeListener(deviceListener);
      device.removeListener(mInnerDeviceListener);
      device.streamController().removeListeners();
      device.parameterController().removeListeners();
      streamDecoder = null;
      deviceListener = null;
      bleService.close();
      deviceParameterManager = null;
      bleService = null;
      context = null;
      streamNativeListeners.clear();
    }catch (Exception e){
      Log.e(TAG, e.toString());
    }

  }

  /**
   * Only the latest listener is stored for close to remove; an earlier one stays attached unless
   * unBind is called for it.
   */
  public void bind(VsmDeviceListener listener)
  {
    deviceListener = listener;
    device.addListener(deviceListener);
  }

  public void unBind(VsmDeviceListener listener)
  {
    device.removeListener(listener);
  }

  public void bindStreamListener(StreamNativeListener listener)
  {
    streamNativeListeners.add(listener);
    // A decoder that already exists gets the listener at once; otherwise it is attached when
    // runDataStream builds one.
    if (streamDecoder != null) streamDecoder.addStreamListener(listener);
  }


  public void runDataStream()
  {
    // Does nothing unless the device is connected; the decoder is built only after the parameter
    // read comes back.
    if (device.isConnected()) deviceParameterManager.readParameter(0, new DeviceParameterManager.ParameterReadListener()
    {
      @Override
      public void onParameterRead(Parameter parameter)
      {
        // A failed read gives null, and the stream is not started.
        if (parameter == null) return;
        // The value is read as four little-endian 16-bit fields, and only the second is used; as a
        // signed short it is sign-extended into the int.
        ByteBuffer bb = ByteBuffer.wrap(parameter.value());
        //little Endian
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.getShort();
        int streamVersion = bb.getShort();
        bb.getShort();
        bb.getShort();

        Log.d(TAG, "onParameterRead: streamVersion " + streamVersion);
        // A new decoder on every call, attached to all registered listeners before it joins the
        // stream controller in place of the previous one.
        if (streamDecoder != null) device.streamController().removeListener(streamDecoder);
        streamDecoder = new StreamDecoder();
        if (!streamNativeListeners.isEmpty())
        {
          for (StreamNativeListener listener : streamNativeListeners)
          {
            streamDecoder.addStreamListener(listener);
          }
        }
        device.streamController()
              .addListener(streamDecoder);
      }
    });
  }

  public boolean isConnected()
  {
    return device.isConnected();
  }

  public boolean isUnpairing()
  {
    return isUnpairing;
  }

  public boolean isConnecting()
  {
    // Reports false while the device is connected, whatever the flag holds.
    return device.isConnected() ? false : isConnecting;
  }

  /**
   * Set to true the first time a GapHandler is built.
   */
  private boolean isGapHandlerInitialized = false;

  private VsmDeviceListener mInnerDeviceListener = new VsmDeviceListener()
  {
    @Override
    public void onVsmDeviceReady(@NonNull VsmDevice vsmDevice)
    {
      isConnecting = false;

    }

    @Override
    public void onVsmDeviceConnecting(@NonNull VsmDevice vsmDevice)
    {
      isConnecting = true;
    }

    @Override
    public void onVsmDeviceConnected(@NonNull VsmDevice vsmDevice, boolean streamReady)
    {
      isConnecting = false;

      // Both storages share one private preferences file and are keyed by the device name; they
      // are built anew on every connection, and this needs a context that close has not cleared
      // yet.
      gapStorage = new SimpleGapStorage(vsmDevice.descriptor().name(), context.getSharedPreferences(PREFS_GAPS_TAG, Context.MODE_PRIVATE));
      counterStorage = new SimpleLastCounterStorage(vsmDevice.descriptor().name(), context.getSharedPreferences(PREFS_GAPS_TAG, Context.MODE_PRIVATE));
      gapHandler = new GapHandler(gapStorage, counterStorage, deviceParameterManager);
      isGapHandlerInitialized = true;


    }

    @Override
    public void onVsmDeviceDisconnected(@NonNull VsmDevice vsmDevice, int reason)
    {

    }

    @Override
    public void onVsmDeviceConnectionError(@NonNull VsmDevice vsmDevice, VsmConnectionState vsmConnectionState)
    {
      // A connection error ends the connecting state just as readiness or a completed connection
      // does.
      isConnecting = false;
    }
  };
}
