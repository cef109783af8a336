/*
 * Walks the user through finding a device by its Wi-Fi access point, joining that network, sending
 * the device the home network credentials and polling it until it reports it is configured. A scan
 * started by startWifiScan ends in a broadcast handled by updateScanResults, which picks the first
 * SSID matching ssidPrefixes. The add button then joins that open network, and checkConnected,
 * fired by connection broadcasts, schedules timeoutRunnable to send the "setup" request 15 seconds
 * later. DeviceTask answers through onResult, which starts "status" polling through
 * requestDeviceStatus and handleStatusResponse, while the connecting flag and two handlers are
 * shared across these steps and restoreHomeNetwork rejoins the network saved at the add step.
 */
package ralvefen.smartkitty;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gbp.smartkitty.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to search, configure and add new devices
 */

public class KuwetaDodajNowa extends AppCompatActivity implements ResultListener {

    /**
     * Routes Wi-Fi broadcasts: finished scans refresh the device list, while network and
     * supplicant connection changes check whether the device network has been joined. Supplicant
     * state changes from the filter match neither branch and are ignored.
     */
    class WifiStateReceiver extends BroadcastReceiver {
        @SuppressLint("UseValueOf")
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                updateScanResults();
            } else if (intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || intentAction.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                checkConnected();
            }
        }
    }

    TextView serialNumberText;
    EditText ssidInput, passwordInput;
    WifiManager wifiManager;
    KuwetaDodajNowa.WifiStateReceiver scanReceiver;
    IntentFilter scanFilter;
    ArrayAdapter<String> wifiListAdapter;
    /**
     * True from the moment the device network is joined until success, final failure or cancel;
     * checkConnected reads it so that repeated connection broadcasts schedule the setup request
     * only once.
     */
    Boolean connecting;
    /**
     * selectedSsid is stored with quotes stripped, while homeSsid keeps the form returned by
     * WifiInfo.getSSID and is compared as is with configured network SSIDs.
     */
    String selectedSsid, homeSsid, keyName;
    ArrayList<String> wifiNames;
    ArrayList<HashMap<String, String>> wifiEntries;
    int index;

    private Handler handler;
    /**
     * Counts status polls that returned neither ready nor connecting; reset to zero when the setup
     * request answers.
     */
    private int retryCount;
    private Handler timeoutHandler;
    /**
     * Sends the setup request; posted by checkConnected and removed by handleStatusResponse and
     * onPause.
     */
    private Runnable timeoutRunnable;
    private LinearLayout infoLayout, successLayout, progressLayout, setupProgressLayout, startLayout, noDeviceLayout, foundDeviceLayout, selectWifiLayout;
    private TextView infoText;
    private Boolean setupStarted = true;
    private final int locationRequestCode = 1;
    /**
     * Access point name prefixes that mark a device, matched case-insensitively against the start
     * of each scanned SSID; a name such as "SK_01" matches both "SK" and "SK_".
     */
    private final ArrayList<String> ssidPrefixes = new ArrayList<String>() {
        {
            add("SK");
            add("SK_");
            add("SetupGadget_");
            add("SN");
        }
    };
    DeviceTask currentTask;

    public KuwetaDodajNowa() {
        this.keyName = "key";
        this.wifiEntries = new ArrayList<>();
        this.index = 0;
    }

    /**
     * Leaves the current network and, when restore is true, re-enables the first configured
     * network whose SSID equals homeSsid and reconnects. While homeSsid is still empty, before the
     * add button has saved it, the method does nothing, so an early onPause or cancel does not
     * drop the current connection.
     */
    private void restoreHomeNetwork(Boolean restore) {
        if (homeSsid.isEmpty()) {
            return;
        }
        this.wifiManager.disconnect();
        if (restore) {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration wifi : configuredNetworks) {
                if (wifi.SSID != null && wifi.SSID.equals(this.homeSsid)) {
                    this.wifiManager.enableNetwork(wifi.networkId, true);
                    this.wifiManager.reconnect();
                    break;
                }
            }
        }
    }

    /**
     * Handles the device's status response; retries while the device is still busy, otherwise reports errors
     *
     * @param result the status request result
     */
    private void handleStatusResponse(Result result) {
        // Drops any queued poll and the pending setup request first, so each response leads to at
        // most one further action.
        handler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacks(timeoutRunnable);
        try {
            JSONObject response = new JSONObject(result.message);
            int status = response.getInt("status");
            String errorMessage;

            // Status 5 means ready and 1 means still connecting; other codes count toward the
            // retry limit, with 2 and 3 giving specific password and SSID messages.
            switch (status) {

                case 5:
                    // device is ready;
                    Toast.makeText(KuwetaDodajNowa.this, R.string.konfiguracja_urzadzenia_zakonczona_poprawnie, Toast.LENGTH_SHORT).show();
                    connecting = false;
                    this.restoreHomeNetwork(true);
                    this.startWifiScan();
                    this.ssidInput.setText("");
                    this.passwordInput.setText("");
                    startLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    setupProgressLayout.setVisibility(View.GONE);
                    foundDeviceLayout.setVisibility(View.GONE);
                    successLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                //  status connecting
                default:
                    // Status 1 keeps polling with no limit. For any other code except 5,
                    // retryCount runs from 0 up to 11 while polls continue, so the twelfth such
                    // answer after the setup reply shows the error dialog.
                    if (status != 1 && retryCount > 10) {
                        connecting = false;
                        this.restoreHomeNetwork(true);
                        startLayout.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        setupProgressLayout.setVisibility(View.GONE);
                        foundDeviceLayout.setVisibility(View.VISIBLE);
                        String sep = System.getProperty("line.separator");
                        // Generic message with the raw reply appended, kept for codes other than 2
                        // and 3.
                        errorMessage = getString(R.string.blad_konfiguracji_urzadzenia) + sep + getString(R.string.niepoprawna_nazwa_siecie_ssid_lub_haslo) + sep + "ODP: " + result.message;

                        switch (status) {
                            case 2:
                                errorMessage = getString(R.string.blad_konfiguracji_urzadzenia) + sep + getString(R.string.niepoprawna_haslo);
                                break;
                            case 3:
                                errorMessage = getString(R.string.blad_konfiguracji_urzadzenia) + sep + getString(R.string.niepoprawna_nazwa_sieci_ssid);
                                break;
                        }

                        new AlertDialog.Builder(new ContextThemeWrapper(KuwetaDodajNowa.this, R.style.myDialog))
                                .setTitle(R.string.blad_konfiguracji)
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // continue
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        this.retryCount++;
                        // Polls again after 100 ms; the pending runnable is removed by the next
                        // response or in onDestroy.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestDeviceStatus();
                            }
                        }, 100);
                    }
                    break;
            }
        } catch (JSONException e) {
            // Reached when the reply is not JSON or lacks an integer "status"; the raw reply is
            // shown, no further poll is posted and connecting keeps its value.
            String sep = System.getProperty("line.separator");
            String message = getString(R.string.blad_parsowania_odpowiedzi_urzadzenia) + sep + sep + result.message;
            new AlertDialog.Builder(new ContextThemeWrapper(KuwetaDodajNowa.this, R.style.myDialog))
                    .setTitle(R.string.blad)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // continue
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Shows the setup progress view and sends a "status" request to the device; its reply returns
     * through onResult to handleStatusResponse.
     */
    private void requestDeviceStatus() {
        startLayout.setVisibility(View.GONE);
        foundDeviceLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        setupProgressLayout.setVisibility(View.VISIBLE);
        currentTask = new DeviceTask(KuwetaDodajNowa.this, "status", null, KuwetaDodajNowa.this);
        currentTask.execute((Void) null);
    }

    /**
     * Rebuilds wifiNames from the latest scan with quotes stripped, removes duplicates through a
     * HashSet and then reverses the list, so its order follows set iteration rather than scan
     * order. The shared adapter is refreshed because the picker dialog shows this same list. The
     * first name starting with any prefix becomes selectedSsid and is shown as the serial number;
     * with no match the no-device view is shown and selectedSsid stays empty.
     */
    private void updateScanResults() {
        String ssid;
        List<ScanResult> scanResults = wifiManager.getScanResults();
        wifiNames.clear();
        selectedSsid = "";

        for (int i = 0; i < scanResults.size(); i++) {
            final ScanResult item = scanResults.get(i);
            ssid = item.SSID.replace("\"", "");
            this.wifiNames.add(ssid);
        }
        // A scan can list one SSID once per access point; the set keeps a single copy of each.
        Set<String> hs = new HashSet<>();
        hs.addAll(this.wifiNames);
        this.wifiNames.clear();
        this.wifiNames.addAll(hs);
        Collections.reverse(this.wifiNames);
        this.wifiListAdapter.notifyDataSetChanged();

        ArrayList<String> filteredList = new ArrayList<>();
        for (int i = 0; i < wifiNames.size(); i++) {
            // A name matching two prefixes is added twice, but only the first entry of the
            // filtered list is used.
            for (int j = 0; j < ssidPrefixes.size(); j++) {
                if (wifiNames.get(i).toLowerCase().startsWith(ssidPrefixes.get(j).toLowerCase())) {
                    filteredList.add(wifiNames.get(i));
                }
            }
        }

        if (filteredList.size() > 0) {
            noDeviceLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            setupProgressLayout.setVisibility(View.GONE);
            startLayout.setVisibility(View.GONE);
            foundDeviceLayout.setVisibility(View.VISIBLE);
            selectedSsid = filteredList.get(0);
            this.serialNumberText.setText(selectedSsid);
        } else {
            progressLayout.setVisibility(View.GONE);
            setupProgressLayout.setVisibility(View.GONE);
            foundDeviceLayout.setVisibility(View.GONE);
            noDeviceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on each connection broadcast; when the current SSID, quotes stripped, equals the chosen
     * device SSID and connecting is false, it shows setup progress, sets connecting and posts
     * timeoutRunnable to run 15000 ms later.
     */
    private void checkConnected() {
        WifiInfo wifi = wifiManager.getConnectionInfo();

        String ssid = wifi.getSSID().replace("\"", "");

        if (ssid.equals(this.selectedSsid) && !this.connecting) {
            startLayout.setVisibility(View.GONE);
            foundDeviceLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            setupProgressLayout.setVisibility(View.VISIBLE);
            this.connecting = true;
            timeoutHandler.postDelayed(timeoutRunnable, 15000);
        }
    }

    /**
     * Lists scanned names for the home SSID field; the dialog uses the same adapter and list that
     * updateScanResults refreshes, so the tapped position indexes wifiNames directly. With an
     * empty list no dialog opens.
     */
    private void showWifiPicker() {
        if (this.wifiNames.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wybierz_siec_wifi)
                    .setAdapter(this.wifiListAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            ssidInput.setText(wifiNames.get(position));
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Ends the attempt: clears connecting, rejoins the home network and returns to the start view.
     */
    @Override
    public void onCancel() {
        this.connecting = false;
        restoreHomeNetwork(true);
        progressLayout.setVisibility(View.GONE);
        setupProgressLayout.setVisibility(View.GONE);
        foundDeviceLayout.setVisibility(View.GONE);
        startLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Routes DeviceTask replies by endpoint: the answer to "setup" resets the retry count and
     * starts status polling, while every other reply is treated as a status answer.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onResult(Result result) {
        if (result.endpoint.equals("setup")) {
            this.retryCount = 0;
            this.requestDeviceStatus();
        } else {
            this.handleStatusResponse(result);
        }
    }

    /**
     * Start scanning for WiFi networks
     */
    protected void startWifiScan() {
        // When neither location permission is granted, both are requested with locationRequestCode
        // and onRequestPermissionsResult calls this method again on grant; otherwise a scan starts
        // and its results arrive later as a broadcast handled by updateScanResults.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; request it unless a rationale should be shown
            if (!shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        this.locationRequestCode);
            }
        } else {
            LocationManager locationManager = (LocationManager) this.getSystemService(this.LOCATION_SERVICE);
            assert locationManager != null;

            // Progress stays visible until the scan broadcast arrives and updateScanResults swaps
            // the views.
            noDeviceLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            startLayout.setVisibility(View.GONE);
            this.wifiManager.startScan();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kuweta_dodaj_nowa);
        this.wifiNames = new ArrayList<>();
        this.wifiListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, this.wifiNames);
        this.connecting = false;
        this.homeSsid = "";

        // timeoutHandler carries only the delayed setup request while handler carries status
        // polls, so each can be cleared without touching the other.
        this.timeoutHandler = new Handler();
        // Sends the typed home SSID and password to the device in a "setup" request; its reply
        // reaches onResult.
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(KuwetaDodajNowa.this, R.string.polaczono_trwa_konfiguracja_urzadzenia, Toast.LENGTH_SHORT).show();
                List<Param> params = new ArrayList<>();
                params.add(new Param("wifi_ssid", ssidInput.getText().toString()));
                params.add(new Param("wifi_password", passwordInput.getText().toString()));

                currentTask = new DeviceTask(KuwetaDodajNowa.this, "setup", params, KuwetaDodajNowa.this);
                currentTask.execute((Void) null);
            }
        };
        this.handler = new Handler();

        this.wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Scanning and joining need Wi-Fi on, so it is switched on here with a notice.
        if (!this.wifiManager.isWifiEnabled()) {
            Toast.makeText(this.getApplicationContext(), R.string.wifi_jest_wylaczone_wlaczam_je, Toast.LENGTH_LONG).show();
            this.wifiManager.setWifiEnabled(true);
        }

        this.scanReceiver = new KuwetaDodajNowa.WifiStateReceiver();
        // Full filter registered in onResume, including the connection changes that drive
        // checkConnected.
        this.scanFilter = new IntentFilter();
        this.scanFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        this.scanFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        this.scanFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(this.scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        LinearLayout btnZamknij = (LinearLayout) findViewById(R.id.mbt_zamknij);
        btnZamknij.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.selectWifiLayout = (LinearLayout) this.findViewById(R.id.wybierz_siec_wifi);
        this.selectWifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifiPicker();
            }
        });

        this.infoLayout = (LinearLayout) this.findViewById(R.id.zadanie_info);
        this.successLayout = (LinearLayout) this.findViewById(R.id.zadanie_info_poprawne);
        this.progressLayout = (LinearLayout) this.findViewById(R.id.zadanie_progress);
        this.setupProgressLayout = (LinearLayout) this.findViewById(R.id.zadanie_konfiguracja_progress);
        this.startLayout = (LinearLayout) this.findViewById(R.id.zadanie_info_start);
        this.infoText = (TextView) this.findViewById(R.id.info_opis);
        this.noDeviceLayout = (LinearLayout) this.findViewById(R.id.brak_kuwety);
        this.foundDeviceLayout = (LinearLayout) this.findViewById(R.id.wyszukano_kuwete);
        this.serialNumberText = (TextView) this.findViewById(R.id.nr_seryjny);
        this.ssidInput = (EditText) this.findViewById(R.id.home_wifi_ssid);
        this.passwordInput = (EditText) this.findViewById(R.id.home_wifi_password);

        Button searchBtn = (Button) this.findViewById(R.id.wyszukaj_kuwety);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWifiScan();
            }
        });

        searchBtn = (Button) this.findViewById(R.id.wyszukaj_kuwety2);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWifiScan();
            }
        });

        Button addKuweta2 = (Button) this.findViewById(R.id.przycisk_dodaj_kuwete);
        addKuweta2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates both fields; when both are empty, focus goes to the password field
                // because it is checked last.
                ssidInput.setError(null);
                passwordInput.setError(null);

                View focusView = null;
                boolean cancel = false;

                if (TextUtils.isEmpty(ssidInput.getText().toString())) {
                    ssidInput.setError(getString(R.string.pole_wymagane));
                    focusView = ssidInput;
                    cancel = true;
                }

                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordInput.setError(getString(R.string.pole_wymagane));
                    focusView = passwordInput;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    setupStarted = false;
                    foundDeviceLayout.setVisibility(View.GONE);
                    startLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    setupProgressLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(KuwetaDodajNowa.this, R.string.laczenie_z_urzadzeniem, Toast.LENGTH_SHORT).show();
                    // The current network is saved before leaving it so restoreHomeNetwork can
                    // return to it after setup ends.
                    String home = wifiManager.getConnectionInfo().getSSID(); // get current network
                    if (home != null) {
                        homeSsid = home;
                    }

                    // The device network is added as an open network with no key, under the quoted
                    // SSID form that WifiConfiguration uses.
                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    wifiConfig.SSID = "\"" + selectedSsid + "\"";
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                    wifiManager.addNetwork(wifiConfig);
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    // The just-added entry is looked up by its quoted SSID and joined; the
                    // resulting connection broadcasts reach checkConnected, which continues the
                    // setup.
                    for (WifiConfiguration network : list) {
                        if (network.SSID != null && network.SSID.equals("\"" + selectedSsid + "\"")) {
                            wifiManager.disconnect();
                            wifiManager.enableNetwork(network.networkId, true);
                            wifiManager.reconnect();

                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops any pending status poll so it cannot run after the activity is gone.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the screen abandons setup: the home network is rejoined, the pending setup
        // request is dropped, broadcasts stop and a running device request is cancelled.
        this.restoreHomeNetwork(true);
        this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        this.unregisterReceiver(this.scanReceiver);

        if (this.currentTask != null) {
            this.currentTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first grant result is checked; refusal closes the screen because scanning
            // is not started without location access.
            case locationRequestCode: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startWifiScan();
                } else {
                    Toast.makeText(this, R.string.aplikacja_nie_ma_uprawnien_do_lokalizacji, Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        // Registered here and removed in onPause, so broadcasts arrive only while the screen is in
        // the foreground.
        this.registerReceiver(this.scanReceiver, this.scanFilter);
        super.onResume();
    }
}
