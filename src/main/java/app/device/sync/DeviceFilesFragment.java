/*
 * Loads the list of configuration files for the current device and shows it with loading, empty
 * and list states. requestConfigFiles builds an HttpRequestTask for the mmGetConfigFiles action,
 * passing the session token and the protocol code. onResponse, the listener callback, parses the
 * tagged reply into configFiles and binds it through ConfigFileAdapter. Pull-to-refresh repeats
 * the request, and devices on the old protocol get a fixed message and no request.
 */
package app.device.sync;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelin.magnummobile.R;
import com.melmelin.magnummobile.auth.LoginActivity;
import com.melmelin.magnummobile.device.DeviceActivity;
import com.melmelin.magnummobile.device.DeviceStatus;

import common.AppState;
import configfiles.ConfigFile;
import configfiles.ConfigFileAdapter;
import network.HttpRequestTask;

import java.util.ArrayList;

public class DeviceFilesFragment extends Fragment implements HttpRequestTask.ResponseListener {
    private View rootView = null;
    private LinearLayout centerLayout;
    private ProgressBar loadingBar;
    private DeviceActivity deviceActivity;
    private ListView filesList;
    private TextView emptyText;
    /**
     * Owned by this fragment and reused across refreshes; it is cleared only when a reply
     * containing a <ConfigFile> node arrives, so the last good list survives replies without file
     * data.
     */
    private final ArrayList<ConfigFile> configFiles = new ArrayList<>();

    // Оновлення списку конфигурационных файлов
    private void refreshFiles(SwipeRefreshLayout pullToRefresh) {
        requestConfigFiles();
        // The swipe spinner is stopped at once; progress is shown by loadingBar instead, which
        // requestConfigFiles has just made visible.
        pullToRefresh.setRefreshing(false);
    }

    // Запит списка доступних конфігурацийних файлів
    private void requestConfigFiles() {
        // Hides the empty text and the list and shows the centered loading bar until onResponse
        // picks a final state.
        setViewVisibilities(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE);
        // The action name must match the one onResponse checks for.
        new HttpRequestTask(deviceActivity, "mmGetConfigFiles",
                "?token=" + AppState.token +
                        "&deviceType=" + AppState.deviceStatus.protocol.getCode());
    }

    // Зміна видимості UI елементів
    private void setViewVisibilities(int emptyVisible, int loadingVisible, int centerVisible, int filesVisible) {
        // All four views are assigned together in onCreateView, so a null emptyText means the view
        // tree is not built yet and nothing is changed.
        if (emptyText != null) {
            emptyText.setVisibility(emptyVisible);
            loadingBar.setVisibility(loadingVisible);
            centerLayout.setVisibility(centerVisible);
            filesList.setVisibility(filesVisible);
        }
    }

    // Слухач відповідей сервера
    @Override
    public void onResponse(String response, String actionName) {
        // Checked before the action name, so an unknown-token reply to any action sends the user
        // back to LoginActivity.
        if (response.contains("Error: ") && response.contains("Токен не найден")) {
            // Токен помилковий, повертаємось до авторизації
            Intent i = new Intent(deviceActivity, LoginActivity.class);
            i.putExtra("OnScan", false);
            startActivity(i);
            AppState.showMessage(deviceActivity, "Error: ", response);
        } else {
            if (response.contains("Error: ") && actionName.equals("mmGetConfigFiles")) {
                // Помилка сервера
                AppState.showMessage(deviceActivity, "Error: ", response);
            } else {
                if (response.contains("<ConfigFile>")) {
                    // Splitting on the closing tag gives one chunk per file; any text after the
                    // last closing tag forms a chunk without an opening tag, which the check below
                    // skips. Example: "<ConfigFile>A</ConfigFile><ConfigFile>B</ConfigFile>"
                    // yields two chunks, both kept.
                    String[] fileNodes = response.split("</ConfigFile>");
                    configFiles.clear();

                    // Збираємо список доступних файлів
                    for (String fileNode : fileNodes) {
                        if (fileNode.contains("<ConfigFile>")) {
                            ConfigFile configFile = new ConfigFile();
                            // parseInt and parseLong throw NumberFormatException if the extracted
                            // text is not a number, which leaves onResponse with configFiles
                            // already cleared.
                            configFile.requestId = Integer.parseInt(AppState.extractTag(fileNode, "<RequestID>", "</RequestID>"));
                            configFile.configDate = Long.parseLong(AppState.extractTag(fileNode, "<ConfigDate>", "</ConfigDate>"));
                            configFile.configDateString = AppState.extractTag(fileNode, "<ConfigDateStr>", "</ConfigDateStr>");
                            configFile.fileData = AppState.extractTag(fileNode, "<FileData>", "</FileData>");
                            configFiles.add(configFile);
                        }
                    }
                    if (!configFiles.isEmpty()) {
                        // Виводимо результати на екран
                        ConfigFileAdapter adapter = new ConfigFileAdapter(deviceActivity, R.layout.list_item_device_files, configFiles);
                        filesList.setAdapter(adapter);
                        // Only the list stays visible; the return skips the empty-state fallback
                        // at the end of the method.
                        setViewVisibilities(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                        return;
                    } else {
                        Toast.makeText(deviceActivity, "Не удалось составить список...", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Невідомий результат, ніяких даних не прийшло
                    Toast.makeText(deviceActivity, response, Toast.LENGTH_SHORT).show();
                    // A reply without file nodes does not clear configFiles, so a previously
                    // loaded list is shown again instead of the empty state.
                    if (!configFiles.isEmpty()) {
                        setViewVisibilities(View.GONE, View.GONE, View.GONE, View.VISIBLE);
                        return;
                    }
                }
            }
            // У випадку невдачі показуємо порожній стан
            setViewVisibilities(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
        }
    }

    // Побудова UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so later onCreateView calls return the same tree and its
        // state, and no new request is made.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.settings_device_files, container, false);
            deviceActivity = (DeviceActivity) getActivity();

            centerLayout = rootView.findViewById(R.id.llCenterText);
            loadingBar = rootView.findViewById(R.id.pbLoad);

            emptyText = rootView.findViewById(R.id.tvEmpty);
            filesList = rootView.findViewById(R.id.lvItems);

            // For the old protocol no refresh listener is attached and no request is sent, so the
            // message set here stays on screen.
            if (AppState.deviceStatus.protocol == DeviceStatus.ProtocolVersion.Old) {
                // Старий протокол файли не підтримує
                centerLayout.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.GONE);

                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Файлы недоступны для текущего типа устройства");
            } else {
                SwipeRefreshLayout pullToRefresh = rootView.findViewById(R.id.pullToRefresh);
                // Each swipe re-runs the full request, which resets the visibilities to the
                // loading state.
                pullToRefresh.setOnRefreshListener(() -> refreshFiles(pullToRefresh));
                // Запит списка доступних конфігурацийних файлів
                requestConfigFiles();
            }
        }
        return rootView;
    }
}
