/*
 * Edits the device's multi-code reading settings: the total number of codes, partial results,
 * rereading the same code, and per-type limits for 1D, Data Matrix, QR, DotCode and OCR. The
 * numeric preferences and the partial-result box report write and read outcomes to one shared
 * error listener, which updates the summary, the reread box and enabled states. A shared validator
 * records the old total before each edit, so a larger total can offer to copy itself into every
 * per-type limit, and it rejects any per-type limit above the total. The reread box sends its own
 * command.
 */
package com.solvilio.dataman.quicksetup.settings.multicode;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.solvilio.dataman.quicksetup.BaseListenerFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.preference.DmccCheckBoxPreference;
import com.solvilio.dataman.quicksetup.preference.DmccEditTextPreference;
import com.solvilio.dataman.quicksetup.preference.PreferenceErrorListener;
import com.solvilio.dataman.quicksetup.util.DialogUtils;
import com.solvilio.dataman.sdk.DataManSession;

public class MulticodeSettingsFragment extends BaseListenerFragment<MulticodeSettingsFragment.MulticodeSettingsListener> {

    public static final String TAG = MulticodeSettingsFragment.class.getSimpleName();

    DeviceSession controller;

    private DmccEditTextPreference numberOfCodesPref;
    private DmccCheckBoxPreference partialResultPref;
    private CheckBoxPreference rereadPref;
    private DmccEditTextPreference max1dPref;
    private DmccEditTextPreference maxDataMatrixPref;
    private DmccEditTextPreference maxQrPref;
    private DmccEditTextPreference maxDotCodePref;
    private DmccEditTextPreference maxOcrPref;

    /**
     * Total as stored before the latest validated edit; the validator writes it and onSetError
     * compares it with the new total to detect an increase. Holds 0 until the first edit.
     */
    private int lastNumberOfCodes = 0;

    public interface MulticodeSettingsListener {
        void setTitle(String title);

        void onRefresh();
    }

    /**
     * With N above 1 and rereadPref.isChecked() false, the device gets N-1; for example, 4 codes sends
     * "SET DECODER.REREAD-NOT-LAST-N 3". A non-numeric total throws NumberFormatException.
     */
    private void updateRereadSetting() {
        int numberOfCodes = Integer.valueOf(numberOfCodesPref.getText());
        if (numberOfCodes > 1) {
            // A checked box means the device keeps the 0 sent by rereadListener, so only the
            // unchecked case has to follow the new total.
            if (!rereadPref.isChecked()) {
                DataManSession session = controller.getSession();
                session.sendCommand("SET DECODER.REREAD-NOT-LAST-N " + (numberOfCodes - 1));
                session.sendCommand("CONFIG.SAVE");
            }

            rereadPref.setEnabled(true);
        } else {
            rereadPref.setEnabled(false);
        }
    }

    public static MulticodeSettingsFragment newInstance() {
        return new MulticodeSettingsFragment();
    }

    /**
     * Partial results only matter for more than one code, so the box is enabled only for totals
     * above 1. A non-numeric total throws NumberFormatException.
     */
    private void updatePartialResultEnabled() {
        int numberOfCodes = Integer.valueOf(numberOfCodesPref.getText());
        if (numberOfCodes > 1) {
            partialResultPref.setEnabled(true);
        } else {
            partialResultPref.setEnabled(false);
        }
    }

    /**
     * Derives the box from the device value: with 4 codes, a value of 3 or more unchecks it, while
     * 0, 1 or 2 check it. On an error reply the box is unchecked and disabled.
     */
    private void queryRereadSetting() {
        controller.getSession().sendCommand("GET DECODER.REREAD-NOT-LAST-N", (session, result) -> {
            if (result.getException() == null) {
                int numberOfCodes = Integer.valueOf(numberOfCodesPref.getText());
                int rereadAllowed = Integer.valueOf(result.getText());
                // 0 means the same code may be read again
                if (rereadAllowed >= numberOfCodes - 1 && rereadAllowed != 0) {
                    rereadPref.setChecked(false);
                } else {
                    rereadPref.setChecked(true);
                }

                if (numberOfCodes > 1) {
                    rereadPref.setEnabled(true);
                } else {
                    rereadPref.setEnabled(false);
                }
            } else {
                rereadPref.setChecked(false);
                rereadPref.setEnabled(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null) {
            listener.setTitle(getString(R.string.settings_multicode));
            listener.onRefresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Checked sends 0 and unchecked sends the total minus one, so 4 codes sends 3. current is read
     * before the framework stores newValue, so it holds the prior state that a failed SET
     * restores. Only a successful SET is followed by CONFIG.SAVE.
     */
    private Preference.OnPreferenceChangeListener rereadListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            StringBuilder command = new StringBuilder("SET DECODER.REREAD-NOT-LAST-N ");
            final boolean current = rereadPref.isChecked();
            if ((boolean) newValue) {
                command.append(0);
            } else {
                command.append(Integer.valueOf(numberOfCodesPref.getText()) - 1);
            }

            controller.getSession().sendCommand(command.toString(), (session, result) -> {
                if (result.getException() != null) {
                    rereadPref.setChecked(current);
                } else {
                    controller.getSession().sendCommand("CONFIG.SAVE");
                }
            });
            // Returning true lets the box change at once; the callback reverts it if the device
            // reports an error.
            return true;
        }
    };

    /**
     * Only the yes button calls applyToAllCodes; no leaves the per-type limits as they were.
     */
    private void confirmApplyToAll(int numberOfCodes) {
        DialogUtils.createTwoButtonDialog(getContext(), null, getString(R.string.multicode_apply_increase_to_all_codes),
                getString(R.string.dialog_yes), (dialog, which) -> applyToAllCodes(numberOfCodes),
                getString(R.string.dialog_no), null)
                .show();
    }

    private void applyToAllCodes(int numberOfCodes) {
        // Each setText stores the total as that type's limit, so raising the total to 5 sets all
        // five limits to "5".
        DmccEditTextPreference[] arrayOfPrefs = {max1dPref, maxDataMatrixPref, maxDotCodePref, maxOcrPref, maxQrPref};
        for (DmccEditTextPreference pref : arrayOfPrefs) {
            pref.setText(String.valueOf(numberOfCodes));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof MulticodeSettingsFragment.MulticodeSettingsListener)) {
            throw new RuntimeException(context.getClass() + " must implement " +
                    MulticodeSettingsFragment.MulticodeSettingsListener.class);
        }

        // Fills controller, which every command in this fragment goes through.
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.multicode_preference, rootKey);
        numberOfCodesPref = findPreference(getString(R.string.key_number_of_codes));
        partialResultPref = findPreference(getString(R.string.key_allow_partial_result));
        rereadPref = findPreference(getString(R.string.key_allow_reread_same_code));
        max1dPref = findPreference(getString(R.string.key_max_1d_number_of_codes));
        maxDataMatrixPref = findPreference(getString(R.string.key_max_datamatrix_number_of_codes));
        maxQrPref = findPreference(getString(R.string.key_max_qr_number_of_codes));
        maxDotCodePref = findPreference(getString(R.string.key_max_dotcode_number_of_codes));
        maxOcrPref = findPreference(getString(R.string.key_max_ocr_number_of_codes));
        // Each count field gets a numeric keyboard, the shared error listener and the shared
        // validator; partialResultPref gets only the error listener, and rereadPref only
        // rereadListener.
        numberOfCodesPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        numberOfCodesPref.setErrorListener(numberOfCodesChangeListener);
        numberOfCodesPref.setOnPreferenceChangeListener(numberOfCodesValidator);
        partialResultPref.setErrorListener(numberOfCodesChangeListener);
        max1dPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        max1dPref.setErrorListener(numberOfCodesChangeListener);
        max1dPref.setOnPreferenceChangeListener(numberOfCodesValidator);
        maxDataMatrixPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        maxDataMatrixPref.setErrorListener(numberOfCodesChangeListener);
        maxDataMatrixPref.setOnPreferenceChangeListener(numberOfCodesValidator);
        maxQrPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        maxQrPref.setErrorListener(numberOfCodesChangeListener);
        maxQrPref.setOnPreferenceChangeListener(numberOfCodesValidator);
        maxDotCodePref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        maxDotCodePref.setErrorListener(numberOfCodesChangeListener);
        maxDotCodePref.setOnPreferenceChangeListener(numberOfCodesValidator);
        maxOcrPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
        maxOcrPref.setErrorListener(numberOfCodesChangeListener);
        maxOcrPref.setOnPreferenceChangeListener(numberOfCodesValidator);
        rereadPref.setOnPreferenceChangeListener(rereadListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
    }

    /**
     * Runs before a new value is stored, so numberOfCodesPref.getText() still holds the old total,
     * which is saved in lastNumberOfCodes for onSetError. A per-type limit above that total, such
     * as 5 against a total of 3, shows a toast, resets the field to 3 and is rejected. A parse
     * failure of either the stored total or the new value is rejected with a different toast.
     */
    private Preference.OnPreferenceChangeListener numberOfCodesValidator = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            try {
                lastNumberOfCodes = Integer.valueOf(numberOfCodesPref.getText());
                Integer newInteger = Integer.valueOf((String) newValue);
                if (preference == max1dPref || preference == maxDataMatrixPref || preference == maxDotCodePref ||
                        preference == maxOcrPref || preference == maxQrPref) {

                    if (lastNumberOfCodes < newInteger) {
                        Toast.makeText(getContext(), R.string.multicode_number_of_codes_smaller, Toast.LENGTH_SHORT).show();
                        DmccEditTextPreference edit = (DmccEditTextPreference) preference;
                        edit.setText(String.valueOf(lastNumberOfCodes));
                        return false;
                    }

                }
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.multicode_integer_numbers_only, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }
    };

    /**
     * A write that reports an error returns at once. A read that reports one marks the setting
     * unsupported and disables it.
     */
    private PreferenceErrorListener numberOfCodesChangeListener = new PreferenceErrorListener() {
        @Override
        public void onSetError(Preference preference, String value, Throwable e) {
            if (e != null) {
                return;
            }

            // Only changes to the total or the partial-result box affect the summary; a per-type
            // limit needs nothing more here.
            if (preference == numberOfCodesPref || preference == partialResultPref) {
                int numberOfCodes = Integer.valueOf(numberOfCodesPref.getText());
                updateSummary();

                // A new total refreshes each per-type limit and offers to copy the total into them
                // when it grew (2 to 5 asks, 5 to 2 does not), then updates the reread and
                // partial-result state.
                if (preference == numberOfCodesPref) {
                    max1dPref.refresh();
                    maxDataMatrixPref.refresh();
                    maxDotCodePref.refresh();
                    maxQrPref.refresh();
                    maxOcrPref.refresh();
                    if (lastNumberOfCodes < numberOfCodes) {
                        confirmApplyToAll(numberOfCodes);
                    }
                    updateRereadSetting();
                    updatePartialResultEnabled();
                }
            }
        }

        @Override
        public void onGetError(Preference preference, Throwable throwable) {
            if (throwable != null) {
                preference.setSummary(R.string.multicode_setting_not_supported);
                preference.setEnabled(false);
                return;
            }

            if (preference == numberOfCodesPref || preference == partialResultPref) {
                updateSummary();
            }

            // After the total is read, the reread box is derived from the device and partial
            // results are enabled only above one code.
            if (preference == numberOfCodesPref) {
                queryRereadSetting();
                updatePartialResultEnabled();
            }
        }

        // Passes "<= N" when partialResultPref.isChecked() is true and "= N" otherwise, for example "<=
        // 4". A total of 1, or one that does not parse, returns without a change.
        private void updateSummary() {
            try {
                if (Integer.valueOf(numberOfCodesPref.getText()) == 1) {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            if (partialResultPref.isChecked()) {
                numberOfCodesPref.setSummary("<= " + numberOfCodesPref.getText());
            } else {
                numberOfCodesPref.setSummary("= " + numberOfCodesPref.getText());
            }
        }
    };
}
