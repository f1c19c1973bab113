package com.solvilio.dataman.quicksetup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.solvilio.dataman.quicksetup.connect.ConnectActivity;

import standin.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    private ReaderStandIn reader;
    private ConnectActivity activity;

    @Before
    public void setUp() throws Exception {
        reader = AppDriver.reader();
        activity = (ConnectActivity) AppDriver.launch();
    }

    @After
    public void tearDown() throws Exception {
        reader.close();
    }

    private AlertDialog addDevice(String host, int port, String password) {
        shadowOf(activity).clickMenuItem(R.id.menu_add_device);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.hostEdit)).setText(host);
        ((EditText) dialog.findViewById(R.id.portEdit)).setText(String.valueOf(port));
        ((EditText) dialog.findViewById(R.id.passwordEdit)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void deviceAddedByIpLogsInAndOpensTheMainScreen() {
        addDevice("127.0.0.1", reader.getPort(), AppDriver.PASSWORD);
        Intent[] next = new Intent[1];
        AppDriver.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(true, reader.commands.contains("GET DEVICE.TYPE"));
    }
}
