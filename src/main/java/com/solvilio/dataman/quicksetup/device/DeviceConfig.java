/*
 * Builds a model of one device's configuration from an XML descriptor file and keeps it in step
 * with a DataMan session. The constructor picks the descriptor whose type matches the model and
 * creates one Setting per property and one Command per command. It then queries every command in
 * turn to fill in values. Later edits reach onSettingChanged, which either sends a SET at once or
 * queues the command until flushPending sends the queued commands. The saved flag changes only
 * through markSaved, clearSaved and the constructor.
 */
package com.solvilio.dataman.quicksetup.device;

import android.util.Log;

import com.solvilio.dataman.quicksetup.util.ReadFormatter;
import com.solvilio.dataman.sdk.CommandResult;
import com.solvilio.dataman.sdk.DataManSession;
import com.solvilio.dataman.sdk.error.TimeoutResponseException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeviceConfig {
    // Keeps track of all known settings (name -> Setting)
    private Map<String, Setting<?>> settings = new HashMap<>();
    /**
     * Commands are kept in descriptor order, which sets the order of the startup GET queries and
     * which command findCommand returns first.
     */
    private List<Command> commands = new ArrayList<>();
    // 0 (fixmount) or 1 (handheld):
    private int mountType;

    // If false, setting changes are queued until flushPending() is called.
    private boolean applyImmediately = true;

    // Store pending commands and settings while not in apply-immediately mode.
    private List<Command> pendingCommands = new ArrayList<>();
    /**
     * Holds the settings changed while queued, used only to choose which listeners to notify when
     * each command's SET response arrives; onSettingChanged keeps both pending lists free of
     * duplicates.
     */
    private List<Setting<?>> pendingSettings = new ArrayList<>();

    private DataManSession device;
    private boolean saved;

    /**
     * The model string selects the descriptor and is checked by isMx1500Series and
     * isModelSupported.
     */
    private String model;

    private Listener listener;

    /**
     * Throws when the XML cannot be parsed or no element under the root has a matching type
     * attribute. Value queries are only started here and finish asynchronously, so settings may
     * still hold null values when construction returns; configCallback signals the end.
     */
    public DeviceConfig(
            DataManSession dm,
            InputStream configInput,
            String deviceModel,
            String param,
            ConfigCallback configCallback)
                    throws Exception {

        device = dm;

        // Find the <descriptor> node with type == deviceModel
        NodeList descriptors = DocumentBuilderFactory.newInstance()
            .newDocumentBuilder()
            .parse(configInput)
            .getDocumentElement()
            .getChildNodes();

        boolean found = false;

        model = deviceModel;

        // Only the first matching descriptor is read; the loop stops there.
        for (int i = 0; i < descriptors.getLength(); i++) {
            Node descriptorNode = descriptors.item(i);
            if (descriptorNode.getNodeType() == Node.ELEMENT_NODE
                    && ((Attr)descriptorNode.getAttributes().getNamedItem("type")).getNodeValue().equals(deviceModel)) {
                found = true;
                // A matching descriptor that lacks properties, commands or a known mounttype still
                // counts as found, but it yields no settings or commands, and the query chain then
                // completes at once.
                readDescriptor(descriptorNode); // Build config
                break;
            }
        }

        if (!found)
            throw new Exception("Device descriptor node not found!");

        runCommands(configCallback);
        saved = false;
    }

    // Query configuration values from the device, populating settings.
    private void runCommands(ConfigCallback callback) { runCommandsFrom(0, callback); }

    private boolean isMx1500Series() {
        return "MX-1500".equals(model) || "MX-1502".equals(model);
    }

    /**
     * This runs only after all queries finish, because getSetting returns null for settings whose
     * value is not yet loaded. A missing or unloaded symbol.ocr removes the option from both the
     * display names and the values of trigger.type, keeping the two lists aligned.
     */
    private void applyDefaultTrigger() {
        // Remove the Single (external) trigger option when the device has no OCR setting.
        BoolSetting ocr = (BoolSetting)getSetting("symbol.ocr");
        if (ocr == null) {
            EnumSetting trigger = (EnumSetting) getSetting("trigger.type");
            if(trigger != null) {
                trigger.removeOption("Single (external)");
            }
        }
    }

    // Return 0 (fixmount) or 1 (handheld).
    public int getMountType() { return mountType; }

    public boolean isApplyImmediately() { return applyImmediately; }

    public boolean isSaved() { return saved; }

    /**
     * Check if the model is supported.
     * @return true if the model is supported
     */
    public boolean isModelSupported() {
        return ReadFormatter.isMxDevice(model);
    }

    // Save the configuration on the device.
    void saveConfig() {
        // The saved flag is updated inside the response listener when the reply arrives, not when
        // this method returns.
        device.sendCommand("CONFIG.SAVE", (dataMan, result) -> {
            Exception exception = result.getException();

            if (exception != null && !(exception instanceof TimeoutResponseException)) {
                markSaved();
            }
        });
    }

    void markSaved() {
        saved = true;
    }

    /**
     * Queries run one at a time: each command's GET callback starts the next index. With three
     * commands the chain goes 0, 1, 2, then start == 3 runs the completion step. A response with
     * the wrong part count throws inside a callback and ends the chain there.
     */
    private void runCommandsFrom(int start, ConfigCallback callback) {
        if (start >= commands.size()) {
            // Done
            if (device.isConnected()) {
                if (isMx1500Series()) {
                    applyDefaultTrigger();
                 }

                // When a loaded focus.power setting exists, one more GET for its range runs before
                // the callback fires; otherwise the callback fires directly.
                FixedPointSetting focusPower = (FixedPointSetting) getSetting("focus.power");
                if (focusPower != null) {
                    queryFocusPowerRange(focusPower, callback);
                } else {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            }

        } else {
            commands.get(start).queryThen(device, () -> runCommandsFrom(start + 1, callback));
        }
    }

    /**
     * Returns the first command whose list contains the setting, so a setting listed by several
     * commands is always sent with the first one; null means the setting belongs to no command.
     */
    private Command findCommand(Setting<?> setting) {
        for (Command cmd : commands) {
            if (cmd.hasSetting(setting))
                return cmd;
        }
        return null;
    }

    /**
     * Later commands use the new session; the settings, commands and pending lists are kept.
     */
    public void setDevice(DataManSession device) {
        this.device = device;
    }

    /**
     * Creates the Setting for one property and registers it under its name; a later property with
     * the same name replaces the earlier one. Types other than bool, int, fixedpoint, float,
     * string and enum are ignored. A missing setter attribute means writable, and any setter text
     * other than a case-insensitive true makes the setting read-only.
     */
    private void readSetting(Node settingNode) {
        NamedNodeMap attributes = settingNode.getAttributes();
        String name = ((Attr)attributes.getNamedItem("name")).getNodeValue();
        String type = ((Attr)attributes.getNamedItem("type")).getNodeValue();
        int unit = parseUnit((Attr)attributes.getNamedItem("unit"));

        // Determine if the setting's value is writable
        Attr setter = (Attr)attributes.getNamedItem("setter");
        boolean writable = true;
        if (setter != null) writable = Boolean.parseBoolean(setter.getNodeValue());

        if (type.equals("bool")) {
            settings.put(name, new BoolSetting(this, name, writable));

        } else if (type.equals("int")) {
            // An int uses either a flat range attribute, such as "0..255" giving min 0 and max
            // 255, or a nested range element with condition children. A range attribute without
            // exactly two parts leaves both bounds null.
            if (hasAttribute(attributes, "range")) {
                String[] range = getRange(attributes);
                Integer min = null, max = null;
                if (range != null && range.length == 2) {
                    min = Integer.parseInt(range[0]);
                    max = Integer.parseInt(range[1]);
                }
                settings.put(name, new IntSetting(this, name, unit, writable, min, max));
            } else {
                // With neither form the int setting is not registered, so any command naming it
                // gets a null entry.
                Node rangeNode = findChild(settingNode.getChildNodes(), "range");
                if (rangeNode != null) {
                    List<Node> conditions = findChildren(rangeNode, "condition");
                    List<String> choices = new ArrayList<>();
                    List<Integer> lowValues = new ArrayList<>();
                    List<Integer> highValues = new ArrayList<>();
                    for (Node node : conditions) {
                        NamedNodeMap rangeAtribs = node.getAttributes();
                        String cvalue = ((Attr)rangeAtribs.getNamedItem("cvalue")).getNodeValue();
                        choices.add(cvalue);
                        // Each condition's value attribute, for example "10..500", supplies the
                        // low and high bounds for its cvalue, and RangedSetting.applyCondition
                        // later picks the pair by index.
                        String[] lowAndHigh = getAttributeParts(rangeAtribs, "value");
                        if (lowAndHigh.length == 2) {
                            lowValues.add(Integer.parseInt(lowAndHigh[0]));
                            highValues.add(Integer.parseInt(lowAndHigh[1]));
                        }
                    }
                    // The conditional constructor takes its initial range from the first entries
                    // of lowValues and highValues, so at least one condition with a two-part value
                    // is required.
                    settings.put(name, new IntSetting(this, name, unit, writable,
                                                      choices,lowValues, highValues));
                }
            }
        } else if (type.equals("fixedpoint")) {
            // The decimals attribute is required for fixedpoint; it sets the maximum fraction
            // digits used when the value is formatted for the device.
            int decimals = Integer.parseInt(
                    ((Attr)attributes.getNamedItem("decimals")).getNodeValue());
            String[] range = getRange(attributes);
            Double min = null, max = null;
            if (range != null && range.length == 2) {
                min = Double.parseDouble(range[0]);
                max = Double.parseDouble(range[1]);
            }
            settings.put(name, new FixedPointSetting(this, name, unit, writable,
                                                     decimals, min, max));

        } else if (type.equals("float")) {
            String[] range = getRange(attributes);
            Double min = null, max = null;
            if (range != null && range.length == 2) {
                min = Double.parseDouble(range[0]);
                max = Double.parseDouble(range[1]);
            }
            settings.put(name, new DoubleSetting(this, name, unit, writable, min, max));

        } else if (type.equals("string")) {
            // For strings the range bounds are lengths, which StringSetting.setIfLengthValid
            // enforces when a value is set.
            Integer minLength = null, maxLength = null;
            if (hasAttribute(attributes, "range")) {
                String[] range = getRange(attributes);
                if (range != null && range.length == 2) {
                    minLength = Integer.parseInt(range[0]);
                    maxLength = Integer.parseInt(range[1]);
                }
            }
            settings.put(name, new StringSetting(this, name, writable, minLength, maxLength));

        } else if (type.equals("enum")) {
            ArrayList<String> values = new ArrayList<>();
            ArrayList<String> displayNames = new ArrayList<>();
            Node enumNode = findChild(settingNode.getChildNodes(), "enum");
            // An enum property without an enum child element is skipped and not registered.
            if (enumNode == null)
                return;
            readEnumItems(enumNode, displayNames, values);
            settings.put(name, new EnumSetting(this, name, writable, displayNames, values));
        }
    }

    public void clearSaved() {
        saved = false;
    }

    /**
     * Switch immediate Apply mode (true), or pending/delayed Apply mode (false).
     * If change is made while in pending mode, the setting change will be added to a list (Command)
     * for processing when flushPending() is called.
     * In immediate mode, setting changes are applied as soon as possible.
     * @param applyImmediately
     */
    public void setApplyImmediately(boolean applyImmediately) {
        this.applyImmediately = applyImmediately;
    }

    /**
     * Return a setting object given it's name
     * @param name the setting name to retrieve
     * @return a setting
     */
    public Setting<?> getSetting(String name) {
        // Returns null both for unknown names and for settings whose value has not yet been loaded
        // from the device, so callers that cast the result must check for null.
        Setting<?> setting = settings.get(name);
        // Filter out settings with null values
        if (setting == null || setting.getValue() == null)
            setting = null;

        return setting;
    }

    /**
     * Send pending commands and setting values to the device.
     */
    public void flushPending() {
        // Don't process pending things while in immediate apply mode.
        if (applyImmediately) {
            return;
        }

        // Each queued command is sent once with SET. Its listener notifies only the settings
        // queued for that command, which are collected here because both pending lists are cleared
        // when the loop ends.
        for (final Command cmd : pendingCommands) {
            final List<Setting<?>> applySettings = pendingSettingsFor(cmd);

            // pendingCommands holds no duplicates, so indexOf gives this command's position; only
            // the last command's listener calls saveConfig, and only for supported models.
            int cmdIndex = pendingCommands.indexOf(cmd);
            final boolean isLastCommand = (cmdIndex == pendingCommands.size() - 1);
            cmd.set(device, (dataMan, result) -> {
                if (applySettings != null) {
                    for (Setting setting : applySettings) {
                        if (setting != null)
                            setting.notifyListeners();
                    }
                }
                // Save after the last command's response
                if (isLastCommand && isModelSupported()) {
                    saveConfig();
                }
            });
        }
        pendingCommands.clear();
        pendingSettings.clear();
    }

    /**
     * Resets the device back to factory default settings.
     * Settings are saved automatically if the model is supported.
     * Otherwise, the settings are still active and will not be saved after power off.
     * @param listener listens for any error responses from the device.
     */
    public void resetToDefaults(final DataManSession.CommandListener listener) {
        // The listener is called for every response, success or failure, so it must not be null.
        // On success a supported model is stored with CONFIG.SAVE; otherwise the flag is set
        // directly.
        device.sendCommand("CONFIG.DEFAULT", (dataMan, result) -> {
            Exception exception = result.getException();
            if (exception == null)
            {
                if(isModelSupported())
                {
                    saveConfig();
                }
                else
                {
                    markSaved();
                }
            }
            listener.onResponse(dataMan, result);
        });
    }

    /**
     * Called from Setting.setValue after a writable value changes. A setting that no command lists
     * is never sent. In immediate mode, listeners are notified only after a successful SET; a
     * failed SET makes Command.set re-query, which restores the value through updateFromString.
     */
    void onSettingChanged(final Setting<?> setting) {
        final Command cmd = findCommand(setting);
        if (cmd != null) {
            if (applyImmediately) {
                cmd.set(device, (dataMan, result) -> {
                    if (result.getException() == null) {
                        if(isModelSupported()) {
                            saveConfig();
                        }
                        else {
                            markSaved();
                        }
                        if (setting != null) {
                            setting.notifyListeners();
                        }
                    }
                });
            } else {
                // In queued mode the change stays local until flushPending, and repeated edits
                // queue a setting and its command only once.
                if (!pendingSettings.contains(setting)) {
                    pendingSettings.add(setting);
                }
                if (!pendingCommands.contains(cmd)) {
                    pendingCommands.add(cmd);
                }
            }
        }
    }

    /**
     * Keeps only the pending settings that this command lists, in a new list that is not affected
     * when pendingSettings is cleared.
     */
    private List<Setting<?>> pendingSettingsFor(Command forCommand) {
        List<Setting<?>> result = new ArrayList<>();
        for (Setting<?> setting : pendingSettings) {
            if (forCommand.hasSetting(setting)) {
                result.add(setting);
            }
        }
        return result;
    }

    public interface ConfigCallback {
        void onComplete();
    }

    /**
     * Listener of the configuration; the read-setups dialog clears it once a setup is active.
     */
    public interface Listener {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns without reading anything when properties or commands is missing, or when mounttype
     * is absent or is neither fixmount nor handheld. Properties are read before commands because
     * readCommand looks settings up by name.
     */
    private void readDescriptor(Node descriptor) {
        NodeList descriptorChildren = descriptor.getChildNodes();
        // Find properties and commands
        Node properties = findChild(descriptorChildren, "properties");
        if (properties == null)
            return;
        Node commands = findChild(descriptorChildren, "commands");
        if (commands == null)
            return;
        //get mount type for later use
        Attr mountTypeAtrrib = (Attr)descriptor.getAttributes().getNamedItem("mounttype");
        if (mountTypeAtrrib == null)
            return;
        String mountTypeStr = mountTypeAtrrib.getNodeValue();
        if (mountTypeStr.equals("fixmount"))
            mountType = 0;
        else if (mountTypeStr.equals("handheld"))
            mountType = 1;
        else
            return;

        // Read each setting
        for (Node property : findChildren(properties, "property"))
            readSetting(property);

        // Read each command
        for (Node command : findChildren(commands, "command"))
            readCommand(command);
    }

    /**
     * Issues a GET for the setting's command, so the local value is refreshed from the device
     * rather than written to it; settings without a command are ignored.
     */
    void sendSetting(Setting<?> setting) {
        Command cmd = findCommand(setting);
        if (cmd != null) {
            cmd.query(device);
        }
    }

    /**
     * Repeats the same query chain and completion steps that the constructor runs.
     */
    public void start(ConfigCallback callback) {
        runCommands(callback);
    }

    /**
     * Display names and values are appended in pairs, so index i in one list matches index i in
     * the other; each item needs both name and value attributes.
     */
    private void readEnumItems(Node enumNode, List<String> displayNames, List<String> values) {
        for (Node n : findChildren(enumNode, "item")) {
            NamedNodeMap atts = n.getAttributes();
            String displayName = ((Attr)atts.getNamedItem("name")).getNodeValue();
            String value = ((Attr)atts.getNamedItem("value")).getNodeValue();
            displayNames.add(displayName);
            values.add(value);
        }
    }

    /**
     * Maps the unit text to a code, case-sensitively: mm 1, s 2, ms 3, us 4, dpt 5. An absent
     * attribute or any other text gives 0.
     */
    private int parseUnit(Attr unitAttribute) {
        if (unitAttribute != null) {
            String valueType = unitAttribute.getNodeValue();
            if (valueType.equals("mm"))
                return 1;
            if (valueType.equals("s"))
                return 2;
            if (valueType.equals("ms"))
                return 3;
            if (valueType.equals("us"))
                return 4;
            if (valueType.equals("dpt"))
                return 5;
        }
        return 0;
    }

    private boolean hasAttribute(NamedNodeMap atribMap, String fieldName) {
        Node n = atribMap.getNamedItem(fieldName);
        return n != null;
    }

    /**
     * The parameters attribute is required and split on single spaces. Unknown names are kept as
     * null so positions still line up with the response parts; "a b" with only b known gives
     * [null, b].
     */
    private void readCommand(Node command) {
        NamedNodeMap attributes = command.getAttributes();

        String name = ((Attr)attributes.getNamedItem("name")).getNodeValue();
        Attr parametersAtt = (Attr)attributes.getNamedItem("parameters");
        String parameters = parametersAtt.getNodeValue();
        String[] split = parameters.split(" ");
        List<Setting<?>> parameterSettings = new ArrayList<>();

        // Look up the parameter settings (might be null)
        for (int i = 0; i < split.length; i++)
            parameterSettings.add(settings.get(split[i]));

        // Now add the command
        commands.add(new Command(name, parameterSettings));
    }

    private String[] getRange(NamedNodeMap attributes) {
        return getAttributeParts(attributes, "range");
    }

    /**
     * Splits on a literal "..", so "1..10" gives ["1", "10"], while text without ".." gives one
     * part, which callers treat as no bounds; an absent attribute gives null.
     */
    private String[] getAttributeParts(NamedNodeMap attributes, String fieldName) {
        Attr attribute = (Attr)attributes.getNamedItem(fieldName);

        if (attribute != null)
            return attribute.getNodeValue().split("\\.\\.");
        return null;
    }

    /**
     * Only element nodes count, so whitespace text between tags is ignored; returns the first
     * direct child with that tag, or null.
     */
    private Node findChild(NodeList children, String name) {
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
                return child;
        }
        return null;
    }

    /**
     * Collects every direct element child with that tag, in document order; nested descendants are
     * not searched.
     */
    private List<Node> findChildren(Node parent, String name) {
        List<Node> result = new ArrayList<>();

        NodeList children = parent.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
                result.add(child);
        }

        return result;
    }

    /**
     * The reply must be exactly two space-separated numbers, so "0 10" sets the range to 0..10;
     * any other shape, or a number that fails to parse, leaves the range unchanged. The callback
     * runs after every reply, success or error, so startup always finishes here.
     */
    private void queryFocusPowerRange(FixedPointSetting focusPower, final ConfigCallback callback) {
        device.sendCommand("GET FOCUS.POWER-RANGE", new DataManSession.CommandListener() {
            @Override
            public void onResponse(DataManSession session, CommandResult result) {
                if (result.getException() == null) {
                    String[] parts = result.getText().split(" ");
                    if (parts.length == 2) {
                        if (focusPower != null) {
                            try {
                                Double lower = Double.valueOf(parts[0]);
                                Double upper = Double.valueOf(parts[1]);
                                focusPower.setRange(lower, upper);
                            } catch (Exception e){}
                        }
                    }

                } else {
                    Log.w(this.getClass().getSimpleName(), "Error getting focus power range");
                }
                if (callback != null) {
                   callback.onComplete();
                }
            }
        });
    }
}
