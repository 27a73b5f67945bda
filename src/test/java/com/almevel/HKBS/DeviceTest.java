package com.almevel.HKBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.misatec.ElipsPort;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private ActivityController<Elips> controller;
    private Elips elips;
    private ElipsPort port;

    @Before
    public void setUp() throws Exception {
        controller = StartedApp.start();
        elips = controller.get();
        port = ElipsPort.getInstance();
    }

    private MediaPlayer player() throws Exception {
        Field mp = ElipsPort.class.getDeclaredField("mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(port);
    }

    @Test
    public void soundLoadsPlaysPausesStopsAndEnds() throws Exception {
        String file = "file://" + ElipsPort.workingDir + "/sounds/bell.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(500, 0));
        int sound = port.loadSoundFile("sounds/bell.mp3");
        assertEquals(6, sound);
        assertTrue(Engine.calls.contains("allowFileAccessForReading(" + ElipsPort.workingDir + "/sounds/bell.mp3)"));
        port.setVolumeSoundFile(sound, 50);
        assertEquals(0.5f, shadowOf(player()).getLeftVolume(), 0.001);
        port.playSound(sound);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        port.pauseSoundFile(sound);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        port.playSound(sound);
        port.stopSoundFile(sound);
        assertEquals(0, player().getCurrentPosition());
        port.playSound(sound);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(Engine.calls.contains("playAudioEndCallback()"));
        port.unloadSoundFile(sound);
        assertTrue(Engine.calls.contains("revokeFileAccess(" + ElipsPort.workingDir + "/sounds/bell.mp3)"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/song.mp3"), new ShadowMediaPlayer.MediaInfo(500, 0));
        assertEquals(6, port.loadSoundFile("http://localhost/song.mp3"));
    }

    @Test
    public void deviceFactsComeFromThePlatform() {
        shadowOf((TelephonyManager) elips.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        DisplayMetrics metrics = elips.getResources().getDisplayMetrics();
        assertEquals(metrics.widthPixels, port.getScreenWidth());
        assertEquals(metrics.heightPixels, port.getScreenHeight());
        assertEquals(metrics.density, port.getScreenDensity(), 0.001);
        assertTrue(ElipsPort.isScreen32());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 64 * 1024 * 1024;
        shadowOf((ActivityManager) elips.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(64 * 1024 * 1024, port.getAvailableMemory());
        assertTrue(port.getUsedMemory() >= 0);
        assertNotNull(port.getDeviceId());
        assertEquals(Locale.getDefault().getISO3Language() + "_" + Locale.getDefault().getCountry(), port.getDeviceLanguage());
        assertEquals("Carrier", port.getCarrierName());
        assertEquals(Build.MODEL, port.getDeviceName());
        assertEquals(Build.VERSION.RELEASE, port.getOsVersion());
        assertNotNull(port.getUserAgent());

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        assertEquals(8 * 3600, port.getTimezoneOffset());
        assertEquals(0, port.getTimezoneDaylightSaving());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(port.isSDCardMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(port.isSDCardMounted());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), port.getExternalStorageDir());

        port.openURL("http://localhost/help");
        Intent view = shadowOf(elips).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/help", view.getDataString());
        port.doExit();
        assertTrue(elips.isFinishing());
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) elips.getSystemService(Context.CONNECTIVITY_SERVICE);
        Object[][] cases = { { ConnectivityManager.TYPE_WIFI, false, "Wifi" }, { ConnectivityManager.TYPE_MOBILE, false, "Mobile" },
            { ConnectivityManager.TYPE_MOBILE, true, "NoData" }, { ConnectivityManager.TYPE_BLUETOOTH, false, "NoData" } };
        for (Object[] c : cases) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, (Integer) c[0], 0, true, NetworkInfo.State.CONNECTED);
            info.setRoaming((Boolean) c[1]);
            shadowOf(connectivity).setActiveNetworkInfo(info);
            assertEquals(c[2], port.getNetworkConnectionType());
        }
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("NoData", port.getNetworkConnectionType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("NoData", port.getNetworkConnectionType());
    }

    @Test
    public void locationUpdatesReachTheEngineWhileCapturing() {
        LocationManager locations = (LocationManager) elips.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(1, port.GPSIsEnabled());
        port.GPSStartCapture();
        port.GPSSetCaptureInterval(5000);
        assertEquals(5000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.3);
        here.setLongitude(114.2);
        shadowOf(locations).simulateLocation(here);
        StartedApp.idle();
        assertTrue(Engine.received("locationChangedCallback(22.3, 114.2, "));

        port.GPSStopCapture();
        Engine.calls.clear();
        shadowOf(locations).simulateLocation(here);
        StartedApp.idle();
        assertFalse(Engine.received("locationChangedCallback"));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(0, port.GPSIsEnabled());
    }

    @Test
    public void sensorReadingsReachTheEngineUnlessPaused() throws Exception {
        SensorManager sensors = (SensorManager) elips.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        assertEquals(1, port.isAccelerometerSupported());
        assertEquals(1, port.registerAccelerometer());
        assertEquals(1, port.registerGyroscope());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(new float[] { SensorManager.GRAVITY_EARTH, 0, -SensorManager.GRAVITY_EARTH }).setTimestamp(0).build());
        assertTrue(Engine.received("accelerometerEventCallback(-1.0, -0.0, 1.0, "));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
            .setValues(new float[] { 0.5f, 1, 2 }).setTimestamp(0).build());
        assertTrue(Engine.received("gyroscopeEventCallback(0.5, 1.0, 2.0, "));

        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(port));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(port, accelerometer));
        assertTrue(shadowOf(sensors).hasListener(port, gyroscope));

        port.unregisterGyroscope();
        assertFalse(shadowOf(sensors).hasListener(port, gyroscope));
        assertEquals(0, port.unregisterGyroscope());
    }

    /** Keeps the rate that each sensor's listener was last registered at. */
    @Implements(SensorManager.class)
    public static class RateRecordingSensorManager extends ShadowSensorManager {
        static final Map<Sensor, Integer> rates = new HashMap<Sensor, Integer>();

        @Implementation
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            rates.put(sensor, rate);
            return super.registerListener(listener, sensor, rate);
        }
    }

    @Test
    @Config(shadows = RateRecordingSensorManager.class)
    public void sensorIntervalsInMillisecondsRegisterTheListenersInMicroseconds() {
        SensorManager sensors = (SensorManager) elips.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(gyroscope);
        port.registerAccelerometer();
        assertEquals(SensorManager.SENSOR_DELAY_NORMAL, (int) RateRecordingSensorManager.rates.get(accelerometer));
        port.setAccelerometerInterval(20);
        assertEquals(20000, (int) RateRecordingSensorManager.rates.get(accelerometer));
        port.setAccelerometerInterval(0);
        port.setGyroscopeInterval(30);
        port.registerGyroscope();
        assertEquals(30000, (int) RateRecordingSensorManager.rates.get(gyroscope));

        RateRecordingSensorManager.rates.clear();
        controller.pause();
        controller.resume();
        assertEquals(20000, (int) RateRecordingSensorManager.rates.get(accelerometer));
        assertEquals(30000, (int) RateRecordingSensorManager.rates.get(gyroscope));
    }

    @Test
    public void cryptoEncryptsAndDecryptsTheEnginesBuffers() {
        ByteBuffer key = ByteBuffer.allocateDirect(16).put("0123456789abcdef".getBytes());
        ByteBuffer plain = ByteBuffer.allocateDirect(32).put("thirty-two bytes of calendar dat".getBytes());
        key.rewind();
        assertEquals(32, port.cryptoGetEncryptedSize(key, 32));
        assertEquals(32, port.cryptoGetDecryptedSize(key, 32));
        ByteBuffer secret = ByteBuffer.allocateDirect(32);
        assertEquals(32, port.cryptoEncrypt(plain, key, secret));
        ByteBuffer back = ByteBuffer.allocateDirect(32);
        secret.position(0);
        assertEquals(32, port.cryptoDecrypt(secret, key, back));
        byte[] text = new byte[32];
        back.position(0);
        back.get(text);
        assertEquals("thirty-two bytes of calendar dat", new String(text));
        assertEquals(-1, port.cryptoEncrypt(ByteBuffer.allocateDirect(5), key, ByteBuffer.allocateDirect(16)));
    }

    @Test
    public void backActionLeavesTheApp() {
        port.doBackAction();
        assertTrue(elips.isFinishing());
    }
}
