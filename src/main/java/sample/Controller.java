/*
 * Drives a JavaFX dashboard for an engine data stream: it reads comma-separated frames from a
 * serial port, shows them on Medusa gauges, two ignition LEDs and labels, records them to a .ulr
 * file and replays such a file through a slider. A background thread started by Start collects
 * complete 162-character lines and hands each one to ShowData on the FX thread. ShowData updates
 * the display and, while mbRecording is set, also appends the line to msRecordingString. Stopping
 * a recording writes that buffer framed by start and stop times in .NET ticks; opening a file
 * reverses this, and each slider position feeds one stored line back through ShowData. The
 * metric/imperial choice and the last port are kept in Preferences, and SetLimits runs after every
 * unit change so gauge scales match the converted values.
 */
package sample;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.Section;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * setStage, loadDeviceList and mayClose are public and are not wired by FXML. setStage supplies
 * the dialog owner, loadDeviceList fills portPicker, and mayClose tears down the serial and
 * playback state.
 */
public class Controller {
    /**
     * Port in use. It is set from portPicker only after the null check in readDataJelle, and
     * closed by Stop, stopRead, mayClose or the end of the read loop.
     */
    private SerialPort mySerialPort;
    /**
     * True in imperial mode. It is read by every Get* conversion and by SetLimits, and saved under
     * the IMPERIAL preference key.
     */
    private Boolean mbImperial = false;
    /**
     * While true, ShowData appends each shown line to msRecordingString. RecordPressed sets it and
     * stopRecording clears it.
     */
    private Boolean mbRecording = false;
    private Preferences prefs; // for saving the last used user settings
    /**
     * Milliseconds between replayed lines, computed in OpenSessionClicked from the file's start
     * and stop ticks. It stays zero until a file is opened, and Play does nothing while it is
     * zero.
     */
    private double timerInterval = 0;
    /**
     * Last sensor-status field handled by ShowData. It is compared with the incoming field to
     * decide whether the fault backgrounds and lblSensor are rebuilt.
     */
    private String msLastSensorStatus = "";
    /**
     * Target file chosen in RecordPressed and written by stopRecording.
     */
    private String msRecordingPath = "";
    /**
     * Wall-clock start of the current recording, shown in lblRecord and written as the start-ticks
     * line.
     */
    private Date dStartRecording;
    /**
     * Recorded lines joined with the platform line separator. stopRecording wraps it with the
     * header and tick lines, writes it and empties it.
     */
    private String msRecordingString = "";
    /**
     * Holds the value last stored by UpdateIgnitionState. For the codes 04, 08 and 12 this is the
     * display text, not the two-digit code.
     */
    private String sLastIgnition = "00";
    /**
     * Created in initialize and added to ign1pane and ign2Pane. UpdateIgnitionState switches them
     * on and off.
     */
    private Led ign1Led;
    private Led ign2Led;


    /**
     * Wraps a SerialPort so that portPicker shows the descriptive port name through toString.
     * setPickerDefaultValue matches the saved port name against that same string.
     */
    private class CustomSerialport {
        private SerialPort mSerialPort;

        public CustomSerialport(SerialPort port) {
            mSerialPort = port;
        }

        public SerialPort getPort() {
            return mSerialPort;
        }

        @Override
        public String toString() {
            return mSerialPort.getDescriptivePortName();
        }
    }

    /**
     * Loop flag for readDataJelle. Start sets it; Stop, cancelReading and mayClose clear it.
     */
    private boolean bReading = false;

    @FXML // fx:id="fuelPressure"
    private Gauge fuelPressure; // Value injected by FXMLLoader

    @FXML // fx:id="oilPressure"
    private Gauge oilPressure; // Value injected by FXMLLoader

    @FXML // fx:id="staticPressure"
    private Gauge staticPressure; // Value injected by FXMLLoader

    @FXML // fx:id="rpm"
    private Gauge rpm; // Value injected by FXMLLoader

    @FXML // fx:id="throttlePos"
    private Gauge throttlePos; // Value injected by FXMLLoader

    @FXML // fx:id="ecuVoltage"
    private Gauge ecuVoltage; // Value injected by FXMLLoader

    @FXML // fx:id="ecuTemp"
    private Gauge ecuTemp; // Value injected by FXMLLoader

    @FXML // fx:id="oilTemp"
    private Gauge oilTemp; // Value injected by FXMLLoader

    @FXML // fx:id="airTemp"
    private Gauge airTemp; // Value injected by FXMLLoader

    @FXML // fx:id="btnStartStop"
    private Button btnStartStop; // Value injected by FXMLLoader

    @FXML
    private ChoiceBox<CustomSerialport> portPicker;

    @FXML // fx:id="line"
    private Pane line; // Value injected by FXMLLoader

    @FXML // fx:id="btnRefresh"
    private ImageView btnRefresh; // Value injected by FXMLLoader

    @FXML // fx:id="sessionOpen"
    private GridPane sessionOpen; // Value injected by FXMLLoader

    @FXML // fx:id="dirPicker"
    private Button dirPicker; // Value injected by FXMLLoader

    @FXML // fx:id="sessionPlayback"
    private AnchorPane sessionPlayback; // Value injected by FXMLLoader

    @FXML // fx:id="ign1pane"
    private AnchorPane ign1pane; // Value injected by FXMLLoader

    @FXML // fx:id="ign2Pane"
    private AnchorPane ign2Pane; // Value injected by FXMLLoader

    @FXML // fx:id="lblVersion"
    private Label lblVersion; // Value injected by FXMLLoader

    @FXML // fx:id="lblSensor"
    private Label lblSensor; // Value injected by FXMLLoader

    @FXML // fx:id="rbtMetric"
    private RadioButton rbtMetric; // Value injected by FXMLLoader

    @FXML // fx:id="rbtImperial"
    private RadioButton rbtImperial; // Value injected by FXMLLoader

    @FXML // fx:id="playbackSlider"
    private Slider playbackSlider; // Value injected by FXMLLoader

    @FXML // fx:id="lblPlaybackStart"
    private Label lblPlaybackStart; // Value injected by FXMLLoader

    @FXML // fx:id="lblPlaybackEnd"
    private Label lblPlaybackEnd; // Value injected by FXMLLoader

    @FXML // fx:id="lblPlaybackCurrent"
    private Label lblPlaybackCurrent; // Value injected by FXMLLoader

    @FXML // fx:id="btnPlaybackPlay"
    private ImageView btnPlaybackPlay; // Value injected by FXMLLoader

    @FXML // fx:id="btnPlaybackStop"
    private ImageView btnPlaybackStop; // Value injected by FXMLLoader

    @FXML // fx:id="lblFuelFlow"
    private Label lblFuelFlow; // Value injected by FXMLLoader


    /**
     * True while playBackTimer is advancing the slider. The play image shows a pause icon while it
     * is set.
     */
    boolean bReplay = false;

    /**
     * Toggles replay. Starting needs a non-zero timerInterval, so nothing happens before a file is
     * opened. A new daemon Timer is created on every start because a cancelled Timer cannot be
     * scheduled again. Pausing cancels the timer and restores the play icon, and the task stops
     * itself the same way when the slider reaches its maximum.
     */
    @FXML
    void btnPlaybackPlayPressed(MouseEvent event) {
        if (!bReplay) {
            try {
                if (timerInterval != 0) {
                    TimerTask tasknew = new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(() -> {
                                // The tick runs on the FX thread because the slider and the image
                                // are JavaFX nodes. increment moves the slider by the block
                                // increment of 1 set in initialize, and the value listener then
                                // shows that line.
                                if (playbackSlider.getValue() != playbackSlider.getMax()) {
                                    playbackSlider.increment();
                                } else {
                                    try {
                                        btnPlaybackPlay.setImage(new Image(getClass().getResource("/res/PlayButton.png").toURI().toString()));
                                    } catch (URISyntaxException e) {
                                        e.printStackTrace();
                                    }
                                    // cancel stops further ticks, and purge removes the cancelled
                                    // task from the timer queue.
                                    playBackTimer.cancel();
                                    playBackTimer.purge();
                                    bReplay = false;
                                }
                            });
                        }
                    };

                    /* Advance the slider one recorded line per timer interval */
                    playBackTimer = new Timer(true);
                    // The interval is truncated to whole milliseconds. Each tick moves the slider
                    // on the FX thread.
                    playBackTimer.scheduleAtFixedRate(tasknew, 0, (long) timerInterval);
                    bReplay = true;
                    btnPlaybackPlay.setImage(new Image(getClass().getResource("/res/pause.png").toURI().toString()));
                }
            } catch (Exception e) {
                // Reached if building the task, scheduling it or loading the pause image throws;
                // replay is then marked as not running.
                bReplay = false;
            }
        } else {
            try {
                btnPlaybackPlay.setImage(new Image(getClass().getResource("/res/PlayButton.png").toURI().toString()));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            playBackTimer.cancel();
            playBackTimer.purge();
            bReplay = false;
        }
    }


    /**
     * Ends replay and returns from the playback panel to the session-open panel. It cancels
     * playBackTimer even when replay is paused; cancelling a Timer that is already cancelled has
     * no effect.
     */
    @FXML
    void btnPlaybackStopPessed(MouseEvent event) {
        try {
            btnPlaybackPlay.setImage(new Image(getClass().getResource("/res/PlayButton.png").toURI().toString()));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        playBackTimer.cancel();
        playBackTimer.purge();
        bReplay = false;
        sessionPlayback.setVisible(false);
        sessionRecording.setVisible(false);
        sessionOpen.setVisible(true);
    }

    /**
     * The button's own text holds the state: Start launches readDataJelle on a new thread, and any
     * other text stops reading. When stopping during a recording the user is asked first. No
     * leaves both reading and recording running; Yes writes the file through btnRecordStopPressed
     * before the port is closed. OpenSessionClicked also calls this handler with a null event to
     * stop a live read before playback.
     */
    @FXML
    void btnStartStop_pressed(ActionEvent event) {
        if (btnStartStop.getText().equalsIgnoreCase("start")) {
            btnStartStop.setText("Stop");
            bReading = true;
            // The read loop blocks in sleeps and reads, so it runs off the FX thread and reaches
            // the UI only through Platform.runLater.
            new Thread(() -> {
                readDataJelle();
            }).start();
        } else {
            if (mbRecording) {
                Alert alert = new Alert(Alert.AlertType.NONE);
                alert.setTitle("Stop recording?");
                alert.setHeaderText("Stop recording?");
                ButtonType btnYes = new ButtonType("Yes");
                ButtonType btnNo = new ButtonType("No");
                alert.getButtonTypes().setAll(btnYes, btnNo);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == btnYes) {
                    btnRecordStopPressed(null);
                } else {
                    return;
                }
            }

            // Clearing bReading ends the reader loop at its next check. The port is closed here
            // and again at the end of that loop.
            bReading = false;
            btnStartStop.setText("Start");
            mySerialPort.closePort();
        }
    }

    /**
     * Handles both radio buttons, since they share a ToggleGroup; the imperial button's state
     * alone is the setting. Saving the setting and calling SetLimits rescales the gauges. Values
     * already shown keep their old units until the next line arrives.
     */
    @FXML
    void rbtMetric_CheckedChanged(ActionEvent event) {
        mbImperial = rbtImperial.isSelected();
        prefs.putBoolean("IMPERIAL", mbImperial); //save this option
        SetLimits();
    }

    /**
     * Shows a directory chooser owned by the window of the control that was clicked.
     */
    @FXML
    void openDir_pressed(ActionEvent event) {
        final DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("JavaFX Projects");
        chooser.showDialog(((Node) event.getTarget()).getScene().getWindow());
    }

    /**
     * Runs on a background thread started by the Start button and loops until bReading is cleared.
     * It opens the port chosen in portPicker at 115200 baud, 1 stop bit and even parity, and
     * closes the port again when the loop ends. Leftover text from earlier reads is kept in sLine.
     * With no port chosen, or one that does not open, it ends at once and tells the user.
     */
    private void readDataJelle() {
        // portPicker is read here from the reader thread. A null value means no port is chosen or
        // none were listed.
        if (portPicker.getValue() == null) {
            cancelReading("Please select a serial port");
            return;
        }
        mySerialPort = portPicker.getValue().getPort();
        // 115200 baud, one stop bit and even parity are set before openPort.
        mySerialPort.setBaudRate(115200);
        mySerialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
        mySerialPort.setParity(SerialPort.EVEN_PARITY);
        if (!mySerialPort.openPort()) {
            cancelReading("Could not open " + mySerialPort.getDescriptivePortName());
            return;
        }
        // The name is saved only after the port opens, so that setPickerDefaultValue preselects
        // the last port that worked.
        prefs.put("PORT_NAME", mySerialPort.getDescriptivePortName());
        try {
            while (bReading) {
                // Waits in 20 ms steps until bytes arrive. bReading is tested again only after a
                // read, so a Stop takes effect once this inner wait ends.
                while (mySerialPort.bytesAvailable() == 0)
                    Thread.sleep(20);
                // Reads exactly the number of bytes reported, so a pass can end in the middle of a
                // frame; the partial text carries over in sLine.
                byte[] readBuffer = new byte[mySerialPort.bytesAvailable()];
                mySerialPort.readBytes(readBuffer, readBuffer.length);
                sLine = sLine + new String(readBuffer, StandardCharsets.UTF_8);
                int iCounter = 0;
                // Frames end with a carriage return. Example: if sLine holds a full 162-character
                // frame, a CR and 40 characters of the next frame, the split gives two pieces. The
                // first is shown, and the second is kept as sUnfinishedline and becomes the new
                // sLine.
                String[] sArr = sLine.split("\r");
                /* Remove the unfinished line */
                String sUnfinishedline = "";
                Boolean bFullLine = false;
                for (String sArrLine : sArr) {
                    // Only pieces of exactly 162 characters count as complete; shorter or longer
                    // pieces are never shown.
                    if (sArrLine.length() == 162) {   //This means we have all the data
                        System.out.println(sArrLine + "");
                        bFullLine = true;
                        // The last character is cut off before parsing, so ShowData gets 161
                        // characters. ShowData runs on the FX thread, as the recording buffer does.
                        Platform.runLater(() -> ShowData(sArrLine.substring(0, sArrLine.length() - 1)));
                    } else if (iCounter > 0) {
                        /* Line is not complete, so store the last part */
                        sUnfinishedline = sArrLine;
                    }
                    iCounter++;
                }
                // Without a full line, sLine is kept whole, so fragments keep accumulating until a
                // 162-character piece appears.
                if (bFullLine) {
                    sLine = sUnfinishedline;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when bReading goes false or when an exception ends the loop.
        mySerialPort.closePort();
    }

    /** Ends a reading that could not begin: the button shows Start again and the user is told why. */
    private void cancelReading(String sReason) {
        // Called on the reader thread. bReading is cleared at once, while the button text and the
        // dialog are deferred to the FX thread.
        bReading = false;
        Platform.runLater(() -> {
            btnStartStop.setText("Start");
            showMessage("Serial port", sReason);
        });
    }

    /**
     * Blocks in showAndWait, so it is called on the FX thread; the reader thread reaches it only
     * through Platform.runLater.
     */
    private void showMessage(String sTitle, String sMessage) {
        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.setTitle(sTitle);
        alert.setHeaderText(sMessage);
        alert.getButtonTypes().setAll(new ButtonType("Ok"));
        alert.showAndWait();
    }

    /**
     * Event-driven counterpart of readDataJelle. jSerialComm calls serialEvent whenever bytes
     * arrive, and each chunk is handed to Processdata. With no port selected it resets the button,
     * tells the user and closes any earlier port.
     */
    private void ReadDataByListener() {
        if (portPicker.getValue() != null) {
            mySerialPort = portPicker.getValue().getPort();
            mySerialPort.setBaudRate(115200);
            mySerialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
            mySerialPort.setParity(SerialPort.EVEN_PARITY);
            mySerialPort.openPort();
            prefs.put("PORT_NAME", mySerialPort.getDescriptivePortName());
            mySerialPort.addDataListener(new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
                }

                @Override
                public void serialEvent(SerialPortEvent event) {
                    if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
                        return;
                    // Reads every byte reported at event time as one chunk.
                    byte[] newData = new byte[mySerialPort.bytesAvailable()];
                    mySerialPort.readBytes(newData, newData.length);
                    Processdata(newData);
                }
            });
        } else {
            Platform.runLater(() -> {
                btnStartStop.setText("Start");
                showMessage("Select port", "Please select a serial port");
            });
            stopRead();
        }
    }

    /**
     * Text received but not yet split into complete frames. It is shared by readDataJelle and
     * printData.
     */
    String sLine = "";

    /**
     * Appends a chunk to sLine, splits it on carriage returns and prints pieces to standard
     * output, but only when the whole of sLine is 162 characters long. The last piece after the
     * first always replaces sLine. Unlike readDataJelle, it never calls ShowData.
     */
    private void printData(byte[] bData) {
        sLine = sLine + new String(bData, StandardCharsets.UTF_8);
        int iCounter = 0;
        String[] sArr = sLine.split("\r");
        /* Remove the unfinished line */
        String sUnfinishedline = "";
        for (String sArrLine : sArr) {
            if (sLine.length() == 162) {   //This means we have all the data
                System.out.println(sArrLine + "");
            } else if (iCounter > 0) {
                /* Line is not complete, so store the last part */
                sUnfinishedline = sArrLine;
            }
        }
        sLine = sUnfinishedline;
    }

    /**
     * Hands each chunk to printData on a new thread, so the listener callback returns at once.
     */
    private void Processdata(byte[] bData) {
        new Thread(() -> {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            printData(bData);
        }).start();
    }

    /**
     * Runs after injection. It opens the Preferences node named after this class, adds fixed rpm
     * sections, builds the ignition LEDs, groups the unit buttons, applies the saved unit and
     * wires the slider to playback. loadImperialDefaultValue must come before
     * rbtMetric_CheckedChanged, because that handler reads rbtImperial and rebuilds the gauges
     * through SetLimits.
     */
    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        //get user settings
        prefs = Preferences.userRoot().node(this.getClass().getName());

        assert rpm != null : "fx:id=\"rpm\" was not injected: check your FXML file 'ulread_ui.fxml'.";
        assert btnStartStop != null : "fx:id=\"btnStartStop\" was not injected: check your FXML file 'ulread_ui.fxml'.";

        rpm.setSectionsVisible(true);
        // These rpm sections are set only here, so they do not change with the unit choice, and
        // rpm values are never converted.
        rpm.addSection(new eu.hansolo.medusa.Section(800, 3300, greenColor));
        rpm.addSection(new eu.hansolo.medusa.Section(3450, 3500, redColor));
        rpm.setSmoothing(true);
        // Each LED is sized to its pane's preferred size and becomes that pane's child.
        ign1Led = new Led();
        ign1Led.setLedColor(Color.GREEN);
        ign1Led.setPrefSize(ign1pane.getPrefWidth(), ign1pane.getPrefHeight());

        ign2Led = new Led();
        ign2Led.setLedColor(Color.GREEN);
        ign2Led.setPrefSize(ign2Pane.getPrefWidth(), ign2Pane.getPrefHeight());

        ign1pane.getChildren().add(ign1Led);
        ign2Pane.getChildren().add(ign2Led);

        // Sharing a ToggleGroup makes the two buttons mutually exclusive, so rbtImperial alone
        // tells the unit.
        ToggleGroup group = new ToggleGroup();
        rbtImperial.setToggleGroup(group);
        rbtMetric.setToggleGroup(group);

        loadImperialDefaultValue();
        rbtMetric_CheckedChanged(null); //rebuild the gauges for imperial or not

        // A block increment of 1 makes each timer increment move exactly one recorded line.
        playbackSlider.setMajorTickUnit(1);
        playbackSlider.setBlockIncrement(1);

        // Whenever the slider moves, by drag or by timer, this listener snaps the value to an
        // integer, shows the time of that line and replays the line through ShowData. The shown
        // time is start + index × timerInterval ms; for example, index 30 with a 200 ms interval
        // shows 6 seconds after the start.
        playbackSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Truncating fires this listener again with the whole value, so a fractional drag
                // shows the same line twice. A value that is already whole causes no further
                // event.
                playbackSlider.setValue(newValue.intValue());
                Calendar c = Calendar.getInstance();
                c.setTime(dStartRecordPlayback);
                // Fractional milliseconds are cut off by the cast to int.
                c.add(Calendar.MILLISECOND, (int) (newValue.intValue() * timerInterval));
                DateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
                String text = timeformat.format(c.getTime());
                Platform.runLater(() -> {
                    lblPlaybackCurrent.setText(text);
                });
                ShowData(arrRecordedLines.get(newValue.intValue()));

            }
        });

    }

    @FXML
    void RefreshPressed(MouseEvent event) {
        loadDeviceList();
    }

    /**
     * Lists all serial ports except those whose description contains dial-in in any letter case.
     * It replaces portPicker's items and then preselects one.
     */
    public void loadDeviceList() {
        SerialPort[] allPorts = SerialPort.getCommPorts();
        ObservableList<CustomSerialport> suggestedPorts = FXCollections.observableArrayList();
        for (SerialPort port : allPorts) {
            if (port.getDescriptivePortName().toLowerCase().contains("dial-in") == false)
                suggestedPorts.add(new CustomSerialport(port));
        }
        portPicker.setItems(suggestedPorts);
        setPickerDefaultValue();
    }

    /**
     * Set by setPickerDefaultValue when the saved port name matched a listed port.
     */
    boolean bChosen = false;

    /**
     * Reads the saved unit, defaulting to metric, and checks the imperial button; setSelected does
     * not fire the button's action, so initialize calls the handler itself.
     */
    private void loadImperialDefaultValue() {
        mbImperial = prefs.getBoolean("IMPERIAL", false);  //load true or false
        rbtImperial.setSelected(mbImperial);
    }

    /**
     * Chooses the port in three steps: first a port whose name contains the saved PORT_NAME, then
     * one whose name contains a fixed cable description, then the first item. An empty saved name
     * skips the first step, and with no items nothing is selected.
     */
    private void setPickerDefaultValue() {
        bChosen = false;
        for (CustomSerialport port : portPicker.getItems()) {
            if (!prefs.get("PORT_NAME", "").equalsIgnoreCase("") && port.toString().contains(prefs.get("PORT_NAME", ""))) {
                portPicker.setValue(port);
                bChosen = true;
                return;
            }
        }
        // Reached only when the first step found no match, since a match returns at once.
        if (bChosen == false) {
            for (CustomSerialport port : portPicker.getItems()) {
                if (port.toString().contains("USB-RS232 Cable")) {
                    portPicker.setValue(port);
                    return;
                }
            }
        }
        if (portPicker.getItems().size() > 0) {
            portPicker.setValue(portPicker.getItems().get(0));
        }
    }

    /**
     * Section colours shared by the rpm gauge in initialize and by SetLimits.
     */
    private Color redColor = new Color(0.6980392156862745, 0.13333333333333333, 0.12941176470588237, 1);
    private Color greenColor = new Color(0.611764705882353, 0.8, 0.2, 1);
    private Color yellowColor = new Color(0.9450980392156862, 0.9019607843137255, 0.5490196078431373, 1);
    @FXML
    private Label lblRecord;

    @FXML
    private ImageView btnRecordStop;

    @FXML
    private AnchorPane sessionRecording;

    /**
     * Data lines of the opened session, indexed by slider value. OpenSessionClicked fills it with
     * the info, tick and header lines removed.
     */
    ArrayList<String> arrRecordedLines;
    /**
     * Start and stop times decoded from the file's tick lines. The slider listener adds its time
     * offsets to the start time.
     */
    Date dStartRecordPlayback;
    Date dStopRecordPlayback;
    /**
     * Tick count at 1970-01-01 in .NET's 100 ns units, counted from the year 1.
     */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    /**
     * 10,000 ticks of 100 ns make one millisecond.
     */
    private static final long TICKS_PER_MILLISECOND = 10000;

    /**
     * Parses one comma-separated frame of at least 12 fields: version plus ignition code, sensor
     * status, rpm, throttle, static pressure, air temp, oil pressure, oil temp, fuel pressure,
     * fuel flow, ECU temp and supply voltage. This is the order of the header that stopRecording
     * writes. A parse error in the gauge part ends the method, so the later gauges keep their old
     * values.
     */
    private void ShowData(String sLine) {
        if (mbRecording) {
            // The line is buffered before parsing, so malformed frames are recorded as well.
            msRecordingString = msRecordingString + sLine + System.getProperty("line.separator");
        }
        String[] sArr;
        sArr = sLine.split(",");
        try {
            // Label and LED changes are queued on the FX thread. The gauge values below are set
            // directly, on the FX thread that ShowData is called on.
            Platform.runLater(() -> {
                // Field 0 is split after two characters: the first two go to lblVersion and the
                // rest is the ignition code. For example, 1204 gives version 12 and code 04.
                lblVersion.setText(sArr[0].substring(0, 2));
                String sIgnition = sArr[0].substring(2);

                if (sLastIgnition != sIgnition) {
                    UpdateIgnitionState(sIgnition);
                }
                String sSensorStatus = sArr[1];
                // Fuel flow is taken as L/h and formatted by GetFlow.
                double dFuelFlow = Double.parseDouble(sArr[9]);
                lblFuelFlow.setText("Fuel flow: " + GetFlow(dFuelFlow));
                if (sSensorStatus != msLastSensorStatus) {
                    /* We want to show only what is broken */
                    staticPressure.setBackgroundPaint(null);
                    throttlePos.setBackgroundPaint(null);
                    airTemp.setBackgroundPaint(null);
                    oilTemp.setBackgroundPaint(null);
                    staticPressure.setBackgroundPaint(null);

                    msLastSensorStatus = sSensorStatus;
                    String sSensorStatusDescription = "";
                    // The status integer becomes a 4-digit binary string, most significant bit
                    // first. For example, 5 gives 0101, so index 3 (bit 0) flags the air
                    // temperature sensor and index 1 (bit 2) flags the MAP sensor.
                    sSensorStatus = toBinary(Integer.parseInt(sSensorStatus));
                    if (sSensorStatus.substring(3, 4).equalsIgnoreCase("1")) {
                        sSensorStatusDescription = sSensorStatusDescription + "Airtemp sensor fault, ";
                        airTemp.setBackgroundPaint(redColor);
                    }
                    if (sSensorStatus.substring(2, 3).equalsIgnoreCase("1")) {
                        sSensorStatusDescription = sSensorStatusDescription + "Throttle position sensor fault, ";
                        throttlePos.setBackgroundPaint(redColor);
                    }
                    if (sSensorStatus.substring(1, 2).equalsIgnoreCase("1")) {
                        sSensorStatusDescription = sSensorStatusDescription + "Map sensor fault, ";
                        staticPressure.setBackgroundPaint(redColor);
                    }
                    if (sSensorStatus.substring(0, 1).equalsIgnoreCase("1")) {
                        sSensorStatusDescription = sSensorStatusDescription + "Oiltemp sensor fault, ";
                        oilTemp.setBackgroundPaint(redColor);
                    }
                    // The trailing comma and space after the last fault are trimmed; with no
                    // faults the label becomes empty.
                    lblSensor.setText(sSensorStatusDescription.replaceAll("[, ]+$", ""));
                }
            });

            // Engine speed and throttle must be whole numbers; a decimal in either throws and
            // skips the remaining gauges.
            int iEngineSpeed = Integer.parseInt(sArr[2]);
            rpm.setValue(iEngineSpeed);
            int iThrottlePosition = Integer.parseInt(sArr[3]);
            throttlePos.setValue(iThrottlePosition);
            /* Value seems to be in mBar, so divide by 1K */
            double iStaticPressure = Double.parseDouble(sArr[4]) / 1000;
            // Converted to inHg only in imperial mode. For example, a field of 1013 gives 1.013
            // bar, or 29.91 inHg.
            staticPressure.setValue(GetAtmPressureValue(iStaticPressure));
            double dAirTemp = Double.parseDouble(sArr[5]);
            airTemp.setValue(GetTemperatureValue(dAirTemp));
            double dOilPressure = Double.parseDouble(sArr[6]);
            // Oil and fuel pressure fields are used as bar directly. For example, 3 bar shows as
            // 43.51 psi in imperial mode.
            oilPressure.setValue(GetPressureValue(dOilPressure));
            double dOilTemp = Double.parseDouble(sArr[7]);
            oilTemp.setValue(GetTemperatureValue(dOilTemp));
            double dFuelPressure = Double.parseDouble(sArr[8]);
            fuelPressure.setValue(GetPressureValue(dFuelPressure));
            double dEcuTemp = Double.parseDouble(sArr[10]);
            ecuTemp.setValue(GetTemperatureValue(dEcuTemp));
            double dVoltage = Double.parseDouble(sArr[11]);
            // Supply voltage is shown unconverted in both unit modes.
            ecuVoltage.setValue(dVoltage);

        } catch (Exception ex) {
        }
    }

    /**
     * Loads a .ulr file in the layout written by stopRecording and switches to the playback panel.
     * The layout is an info line, start ticks, a header, the data lines, and the stop ticks as the
     * last line. A live read is stopped first through the Start/Stop handler, which may ask about
     * an open recording.
     */
    @FXML
    void OpenSessionClicked(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        //Set Title to the FileChooser
        fileChooser.setTitle("Open Resource File");
        //To restrict the type of file to particular extension
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("ULRead log", "*.ulr");
        fileChooser.getExtensionFilters().add(extFilter);

        //get file from FileChooser
        File file = fileChooser.showOpenDialog(stage);
        if (file != null && file.exists() && !file.isDirectory()) {
            if (mySerialPort != null && mySerialPort.isOpen()) {
                btnStartStop_pressed(null);
            }

            sessionOpen.setVisible(false);
            sessionRecording.setVisible(false);
            sessionPlayback.setVisible(true);
            try {
                arrRecordedLines = (ArrayList<String>) Files.readAllLines(Paths.get(file.getAbsolutePath()));
                //Remove the first line, which is the info line
                arrRecordedLines.remove(0);
                // Once the info line is removed, index 0 holds the start ticks and the last index
                // holds the stop ticks.
                dStartRecordPlayback = new Date(dotNetToEpoch(Long.parseLong(arrRecordedLines.get(0))));
                dStopRecordPlayback = new Date(dotNetToEpoch(Long.parseLong(arrRecordedLines.get(arrRecordedLines.size() - 1))));
                //diff in .NET ticks
                long elapsedTime = Long.parseLong(arrRecordedLines.get(arrRecordedLines.size() - 1)) - Long.parseLong(arrRecordedLines.get(0));
                arrRecordedLines.remove(0); //remove the start date line
                arrRecordedLines.remove(0); //remove the header line
                //Remove the last line which is the stop date line
                arrRecordedLines.remove(arrRecordedLines.size() - 1);
                DateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
                //.NET ticks are 100 nanoseconds, so divide by 10000 to get milliseconds per line
                timerInterval = (elapsedTime / arrRecordedLines.size()) / TICKS_PER_MILLISECOND;
                lblPlaybackStart.setText(timeformat.format(dStartRecordPlayback));
                lblPlaybackEnd.setText(timeformat.format(dStopRecordPlayback));
                lblPlaybackCurrent.setText(timeformat.format(dStartRecordPlayback));
                playbackSlider.setValue(0);
                // The maximum is the last index, so slider values map one-to-one onto
                // arrRecordedLines indices.
                playbackSlider.setMax(arrRecordedLines.size() - 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Daemon timer, so it never keeps the JVM alive. It is replaced on each Play and set to null
     * by mayClose.
     */
    Timer playBackTimer = new Timer(true);
    /**
     * Owner window for the file dialogs, supplied by setStage; a null owner leaves the dialogs
     * unowned.
     */
    private Stage stage;

    /**
     * Asks for a target file and starts buffering; nothing is written until stopRecording. Only
     * the path is kept here. ShowData does the buffering, so every line it shows is captured while
     * the flag is set.
     */
    @FXML
    void RecordPressed(ActionEvent event) {

        FileChooser fileChooser = new FileChooser();
        //Set Title to the FileChooser
        fileChooser.setTitle("Save Image");

        //To restrict the type of file to particular extension
        FileChooser.ExtensionFilter extFilter
                = new FileChooser.ExtensionFilter("ULRead log", "*.ulr");
        fileChooser.getExtensionFilters().add(extFilter);

        //get file from FileChooser
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            msRecordingPath = file.getAbsolutePath();

            sessionOpen.setVisible(false);
            sessionRecording.setVisible(true);
            mbRecording = true;
            // The start time is taken here rather than at the first frame, and it becomes the
            // start-ticks line of the file.
            dStartRecording = new Date();
            Platform.runLater(() -> {
                DateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
                String time = timeformat.format(dStartRecording);
                lblRecord.setText("Recording started: " + time);
            });
        }
    }

    /**
     * Writes the recording and returns to the session-open panel. btnStartStop_pressed calls it
     * with a null event.
     */
    @FXML
    void btnRecordStopPressed(MouseEvent event) {
        stopRecording();
        sessionPlayback.setVisible(false);
        sessionRecording.setVisible(false);
        sessionOpen.setVisible(true);
    }

    /**
     * Converts .NET ticks (100 ns units of local time counted from 0001-01-01) to Unix
     * milliseconds. It removes the local UTC offset, daylight time included, in force at the
     * recorded time. For example, at UTC+1, 36,000,000,000 ticks are subtracted before the epoch
     * and the ÷10000 step.
     */
    private long dotNetToEpoch(long ticks) {
        long timeDiff = ZoneOffset.systemDefault().getRules().getOffset(LocalDateTime.ofEpochSecond((ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND / 1000, 0, ZoneOffset.UTC)).getTotalSeconds() * 1000 * TICKS_PER_MILLISECOND;
        return (ticks - timeDiff - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND;
    }

    /**
     * Inverse of dotNetToEpoch for Unix milliseconds: ×10000, plus the offset at that time, plus
     * the epoch ticks. The offset already holds any daylight time.
     */
    private long EpochToDotNet(long millis) {
        long timeDiff = ZoneOffset.systemDefault().getRules().getOffset(Instant.ofEpochMilli(millis)).getTotalSeconds() * 1000 * TICKS_PER_MILLISECOND;
        return (millis * TICKS_PER_MILLISECOND + timeDiff + TICKS_AT_EPOCH);
    }

    /**
     * Writes the whole session at once: info line, start ticks, header, recorded lines, and stop
     * ticks with no newline after it. The file is overwritten. The buffer is cleared either way,
     * and a failed write is shown to the user.
     */
    private void stopRecording() {
        // The date uses the locale's short style and the time uses 24-hour format; both appear
        // only in the readable info line.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        DateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
        Date dStopRecording = new Date();

        String sInfo = "Logging started on: " + df.format(dStartRecording) + " " + timeformat.format(dStartRecording) + " and ended on " + df.format(dStopRecording) + " " + timeformat.format(dStopRecording);
        String sHeader = "Version/Ignition status,Sensor status,Engine speed,Throttle position,Static press,Airtemp,Oil press,Oil temp,Fuel press,Fuel Flow,ECU temp,ECU supply voltage";
        mbRecording = false;

        // The lines written here end in CR LF while buffered lines end with the platform
        // separator. Files.readAllLines in OpenSessionClicked accepts either.
        msRecordingString = sInfo + "\r\n"
                + EpochToDotNet(dStartRecording.getTime()) + "\r\n" + sHeader + "\r\n" + msRecordingString + EpochToDotNet(dStopRecording.getTime());
        PrintWriter fw = null;
        try {
            // A PrintWriter on a path creates or truncates the file. A missing directory or a
            // denied write raises FileNotFoundException, which is caught as an IOException.
            fw = new PrintWriter(msRecordingPath);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(msRecordingString);
            // Closing the BufferedWriter flushes it and closes fw too; the second close has no
            // effect.
            bw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (fw != null)
                fw.close();
            showMessage("Recording not saved", "Could not write " + msRecordingPath);
        }
        msRecordingString = "";
    }


    /**
     * Builds binary digits by repeated division by 2, pads them on the left and keeps the last
     * four. For example, 6 gives 110, then 0000110, then 0110. Zero or a negative input gives
     * 0000, and higher bits are dropped, so 18 gives 0010.
     */
    private String toBinary(int decimal) {
        String result = "";
        int dividend = decimal;
        int modulus;
        // Forty slots cover every positive int, which needs at most 31 digits.
        int[] binary = new int[40];
        int index = 0;

        while (dividend > 0) {
            modulus = dividend % 2;
            binary[index++] = modulus;
            dividend = dividend / 2;
        }

        for (int i = index - 1; i >= 0; i--) {
            result += binary[i];
        }
        //pad to 4 digits, so values below 1000 still have 4 bits
        result = "0000" + result;

        return result.substring(result.length() - 4);
    }

    /**
     * Closes the port if one was ever chosen; bReading is left unchanged.
     */
    public void stopRead() {
        if (mySerialPort != null)
            mySerialPort.closePort();
    }

    /**
     * Maps the ignition code to the two LEDs: 04 lights the first, 08 the second, 12 both, and any
     * other code turns both off. It runs on the FX thread inside ShowData's runLater.
     */
    private void UpdateIgnitionState(String sIgnition) {
        if (sIgnition.equalsIgnoreCase("04")) {
            sIgnition = "Ign 1 on";
            ign1Led.setOn(true);
            ign2Led.setOn(false);
        } else if (sIgnition.equalsIgnoreCase("08")) {
            sIgnition = "Ign 2 on";
            ign1Led.setOn(false);
            ign2Led.setOn(true);
        } else if (sIgnition.equalsIgnoreCase("12")) {
            sIgnition = "Ign 1 and 2 on";
            ign1Led.setOn(true);
            ign2Led.setOn(true);
        } else {
            ign1Led.setOn(false);
            ign2Led.setOn(false);
        }
        // Known codes are stored as their display text; any other code is stored as received.
        sLastIgnition = sIgnition;
    }

    /**
     * Returns false only when the user declines to stop an active recording. Otherwise it saves
     * the recording if the user agreed, stops reading, closes the port, cancels the playback timer
     * and returns true.
     */
    public boolean mayClose() {
        if (mbRecording) {
            Alert alert = new Alert(Alert.AlertType.NONE);
            alert.setTitle("Stop recording?");
            alert.setHeaderText("Stop recording?");
            ButtonType btnYes = new ButtonType("Yes");
            ButtonType btnNo = new ButtonType("No");
            alert.getButtonTypes().setAll(btnYes, btnNo);
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == btnYes) {
                stopRecording();
            } else {
                return false;
            }
        }
        // The reader thread sees bReading as false at its next check; closing the port here does
        // not wait for that thread.
        bReading = false;
        btnStartStop.setText("Start");
        if (mySerialPort != null)
            mySerialPort.closePort();
        playBackTimer.cancel();
        playBackTimer.purge();
        playBackTimer = null;
        return true;

    }

    /**
     * Formats litres per hour rounded to two decimals, or US gallons per hour in imperial mode;
     * for example, 10 L/h gives 2.64 gallons/h. The imperial unit string already starts with a
     * space, so two spaces separate the number from the unit.
     */
    private String GetFlow(double dLH) {
        double dFlow = dLH;
        String sUnit = "L/h";
        if (mbImperial) {
            Double dConversion = 0.264172052; //1 liter in gallons 
            dFlow = dLH * dConversion;
            sUnit = " gallons/h";
        }

        return (Math.round(dFlow * 100.0) / 100.0) + " " + sUnit;
    }

    /**
     * Bar to inHg in imperial mode. For example, 1 bar gives 29.53.
     */
    private String GetAtmPressure(double dBar) {
        double dPressure = dBar;
        String sUnit = "Bar";
        if (mbImperial) {
            Double dConversion = 29.5301; //1 bar in inHg 
            dPressure = dBar * dConversion;
            sUnit = " inHg";
        }

        return (Math.round(dPressure * 100.0) / 100.0) + " " + sUnit;
    }

    /**
     * Numeric form of GetAtmPressure for the gauges, rounded to two decimals. For example, 2 bar
     * gives 59.06 in imperial mode.
     */
    private float GetAtmPressureValue(double dBar) {
        double dPressure = dBar;
        if (mbImperial) {
            Double dConversion = 29.5301; //1 bar in inHg 
            dPressure = dBar * dConversion;
        }

        return (float) (Math.round(dPressure * 100.0) / 100.0);
    }

    /**
     * Text form in bar, or psi in imperial mode, rounded to two decimals; for example, 1 bar
     * prints as 14.5 psi.
     */
    private String GetPressure(double dBar) {
        double dPressure = dBar;
        String sUnit = "Bar";
        if (mbImperial) {
            Double dConversion = 14.503773800722; //1 bar in psi
            dPressure = dBar * dConversion;
            sUnit = " psi";
        }

        return (Math.round(dPressure * 100.0) / 100.0) + " " + sUnit;
    }

    /**
     * Gauge value in bar, or psi in imperial mode. SetLimits also uses it to convert section
     * bounds; for example, 1.5 bar gives 21.76.
     */
    private float GetPressureValue(double dBar) {
        double dPressure = dBar;
        if (mbImperial) {
            Double dConversion = 14.503773800722; //1 bar in psi 
            dPressure = dBar * dConversion;
        }

        return (float) (Math.round(dPressure * 100.0) / 100.0);
    }

    /**
     * Text form in °C, or °F via ×1.8 + 32; for example, 100 gives 212.0 °F.
     */
    private String GetTemperature(double dCelcius) {
        /*(0°C × 9/5) + 32 = 32°F*/
        double dTemp = dCelcius;
        String sUnit = "°C";
        if (mbImperial) {
            double dConversion = 1.8; //degrees Fahrenheit per degree Celcius
            dTemp = dCelcius * dConversion + 32;
            sUnit = "°F";
        }

        return (Math.round(dTemp * 100.0) / 100.0) + " " + sUnit;
    }

    /**
     * Gauge value in °C, or °F in imperial mode, rounded to two decimals. For example, 65 °C gives
     * 149, which is where SetLimits starts the imperial ECU red zone.
     */
    private float GetTemperatureValue(double dCelcius) {
        /*(0°C × 9/5) + 32 = 32°F*/
        double dTemp = dCelcius;
        if (mbImperial) {
            double dConversion = 1.8; //degrees Fahrenheit per degree Celcius
            dTemp = dCelcius * dConversion + 32;
        }

        return (float) (Math.round(dTemp * 100.0) / 100.0);
    }

    /**
     * Rebuilds the range, tick spacing, unit and coloured sections of the pressure and temperature
     * gauges for the current unit. Limits are defined once in bar and °C. In imperial mode the
     * section bounds pass through the same conversions as live values, while the scale limits and
     * ticks are fixed imperial numbers. Each last section runs to the gauge maximum, so the
     * maximum is set before the sections are built.
     */
    private void SetLimits() {
        //values in bar
        double dMaxFuelPressure = 4;
        double dMaxOilPressure = 10;
        double dMaxStaticPressure = 2;

        //values in celcius
        double dMinEcuTemp = -50;
        double dMaxEcuTemp = 100;
        double dMinOilTemp = -50;
        double dMaxOilTemp = 150;
        double dMinAirTemp = -50;
        double dMaxAirTemp = 50;
        //When color range starts in celcius
        int iEcuTempRange1Start = 65;
        int iEcuTempRange1Stop = 100;
        int iOilTempRange1Start = 0;
        int iOilTempRange1Stop = 50;
        int iOilTempRange2Start = 50;
        int iOilTempRange2Stop = 100;
        int iOilTempRange3Start = 100;
        int iOilTempRange3Stop = 120;
        int iOilTempRange4Start = 120;
        int iOilTempRange4Stop = 150;
        int iAirTempRange1Start = 45;
        int iAirTempRange1Stop = 50;
        //When color range starts in bar
        double iOilPressRange1Start = 0.0;
        double iOilPressRange1Stop = 0.8;
        double iOilPressRange2Start = 0.8;
        double iOilPressRange2Stop = 1.3;
        double iOilPressRange3Start = 1.3;
        double iOilPressRange3Stop = 7.5;
        double iOilPressRange4Start = 7.5;
        double iOilPressRange4Stop = 9.0;
        double iOilPressRange5Start = 9.0;
        double iOilPressRange5Stop = 10.0;
        double iFuelPressRange1Start = 0.0;
        double iFuelPressRange1Stop = 1.5;
        double iFuelPressRange2Start = 1.5;
        double iFuelPressRange2Stop = 2.4;
        double iFuelPressRange3Start = 2.4;
        double iFuelPressRange3Stop = 3.8;
        double iFuelPressRange4Start = 3.8;
        double iFuelPressRange4Stop = 4.0;


        // In imperial mode the fuel sections become 0–21.76, 21.76–34.81 and 34.81–55.11 psi, then
        // 55.11 psi up to the 60 psi maximum.
        if (mbImperial) {
            ArrayList<Section> fuelPressSections = new ArrayList<>();
            ArrayList<Section> oilPressSections = new ArrayList<>();
            ArrayList<Section> ecuTempSections = new ArrayList<>();
            ArrayList<Section> oilTempSections = new ArrayList<>();
            ArrayList<Section> airTempSections = new ArrayList<>();

            fuelPressure.setMaxValue(60);
            fuelPressure.setMajorTickSpace(15);
            fuelPressure.setMinorTickSpace(2.5);
            fuelPressSections.add(new eu.hansolo.medusa.Section(GetPressureValue(iFuelPressRange1Start), GetPressureValue(iFuelPressRange1Stop), redColor));
            fuelPressSections.add(new eu.hansolo.medusa.Section(GetPressureValue(iFuelPressRange2Start), GetPressureValue(iFuelPressRange2Stop), yellowColor));
            fuelPressSections.add(new eu.hansolo.medusa.Section(GetPressureValue(iFuelPressRange3Start), GetPressureValue(iFuelPressRange3Stop), greenColor));
            fuelPressSections.add(new eu.hansolo.medusa.Section(GetPressureValue(iFuelPressRange4Start), fuelPressure.getMaxValue(), redColor));
            fuelPressure.setSections(fuelPressSections);
            fuelPressure.setUnit("psi");

            oilPressure.setMaxValue(150);
            oilPressure.setMajorTickSpace(25);
            oilPressure.setMinorTickSpace(5);

            oilPressSections.add(new eu.hansolo.medusa.Section(GetPressureValue(iOilPressRange1Start), GetPressureValue(iOilPressRange1Stop), redColor));
            oilPressSections.add(new eu.hansolo.medusa.Section(GetPressureValue(iOilPressRange2Start), GetPressureValue(iOilPressRange2Stop), yellowColor));
            oilPressSections.add(new eu.hansolo.medusa.Section(GetPressureValue(iOilPressRange3Start), GetPressureValue(iOilPressRange3Stop), greenColor));
            oilPressSections.add(new eu.hansolo.medusa.Section(GetPressureValue(iOilPressRange4Start), GetPressureValue(iOilPressRange4Stop), yellowColor));
            oilPressSections.add(new eu.hansolo.medusa.Section(GetPressureValue(iOilPressRange5Start), oilPressure.getMaxValue(), redColor));
            oilPressure.setSections(oilPressSections);
            oilPressure.setUnit("psi");


            // The static-pressure gauge gets only a range and ticks in either mode, no sections.
            staticPressure.setMaxValue(60);
            staticPressure.setMajorTickSpace(10);
            staticPressure.setMinorTickSpace(1);
            staticPressure.setUnit("inHg");

            // Imperial temperature scales start at -60 °F, just below the metric -50 °C, which
            // converts to -58 °F.
            ecuTemp.setMinValue(-60);
            ecuTemp.setMaxValue(220);
            ecuTemp.setUnit("°F");
            ecuTempSections.add(new eu.hansolo.medusa.Section(GetTemperatureValue(iEcuTempRange1Start), ecuTemp.getMaxValue(), redColor));
            ecuTemp.setSections(ecuTempSections);

            oilTemp.setMinValue(-60);
            oilTemp.setMaxValue(310);
            oilTemp.setUnit("°F");
            oilTempSections.add(new eu.hansolo.medusa.Section(GetTemperatureValue(iOilTempRange1Start), GetTemperatureValue(iOilTempRange1Stop), yellowColor));
            oilTempSections.add(new eu.hansolo.medusa.Section(GetTemperatureValue(iOilTempRange2Start), GetTemperatureValue(iOilTempRange2Stop), greenColor));
            oilTempSections.add(new eu.hansolo.medusa.Section(GetTemperatureValue(iOilTempRange3Start), GetTemperatureValue(iOilTempRange3Stop), yellowColor));
            oilTempSections.add(new eu.hansolo.medusa.Section(GetTemperatureValue(iOilTempRange4Start), oilTemp.getMaxValue(), redColor));
            oilTemp.setSections(oilTempSections);

            airTemp.setMinValue(-60);
            airTemp.setMaxValue(130);
            airTemp.setUnit("°F");
            airTempSections.add(new eu.hansolo.medusa.Section(GetTemperatureValue(iAirTempRange1Start), airTemp.getMaxValue(), redColor));
            airTemp.setSections(airTempSections);
        } else {
            ArrayList<Section> fuelPressSections = new ArrayList<>();
            ArrayList<Section> oilPressSections = new ArrayList<>();
            ArrayList<Section> ecuTempSections = new ArrayList<>();
            ArrayList<Section> oilTempSections = new ArrayList<>();
            ArrayList<Section> airTempSections = new ArrayList<>();

            double dFuelPressureMajorTick = 1;
            double dFuelPressureMinorTick = 0.1;
            double dOilPressureMajorTick = 1;
            double dOilPressureMinorTick = 0.1;
            double dStaticPressureMajorTick = 0.5;
            double dStaticPressureMinorTick = 0.1;

            fuelPressure.setMaxValue(dMaxFuelPressure);
            fuelPressure.setMajorTickSpace(dFuelPressureMajorTick);
            fuelPressure.setMinorTickSpace(dFuelPressureMinorTick);
            fuelPressSections.add(new eu.hansolo.medusa.Section(iFuelPressRange1Start, iFuelPressRange1Stop, redColor));
            fuelPressSections.add(new eu.hansolo.medusa.Section(iFuelPressRange2Start, iFuelPressRange2Stop, yellowColor));
            fuelPressSections.add(new eu.hansolo.medusa.Section(iFuelPressRange3Start, iFuelPressRange3Stop, greenColor));
            fuelPressSections.add(new eu.hansolo.medusa.Section(iFuelPressRange4Start, fuelPressure.getMaxValue(), redColor));
            fuelPressure.setSections(fuelPressSections);
            fuelPressure.setUnit("bar");

            oilPressure.setMaxValue(dMaxOilPressure);
            oilPressure.setMajorTickSpace(dOilPressureMajorTick);
            oilPressure.setMinorTickSpace(dOilPressureMinorTick);

            oilPressSections.add(new eu.hansolo.medusa.Section(iOilPressRange1Start, iOilPressRange1Stop, redColor));
            oilPressSections.add(new eu.hansolo.medusa.Section(iOilPressRange2Start, iOilPressRange2Stop, yellowColor));
            oilPressSections.add(new eu.hansolo.medusa.Section(iOilPressRange3Start, iOilPressRange3Stop, greenColor));
            oilPressSections.add(new eu.hansolo.medusa.Section(iOilPressRange4Start, iOilPressRange4Stop, yellowColor));
            oilPressSections.add(new eu.hansolo.medusa.Section(iOilPressRange5Start, oilPressure.getMaxValue(), redColor));
            oilPressure.setSections(oilPressSections);
            oilPressure.setUnit("bar");


            staticPressure.setMaxValue(dMaxStaticPressure);
            staticPressure.setMajorTickSpace(dStaticPressureMajorTick);
            staticPressure.setMinorTickSpace(dStaticPressureMinorTick);
            staticPressure.setUnit("bar");

            ecuTemp.setMinValue(dMinEcuTemp);
            ecuTemp.setMaxValue(dMaxEcuTemp);
            ecuTemp.setUnit("°C");
            ecuTempSections.add(new eu.hansolo.medusa.Section(iEcuTempRange1Start, ecuTemp.getMaxValue(), redColor));
            ecuTemp.setSections(ecuTempSections);

            oilTemp.setMinValue(dMinOilTemp);
            oilTemp.setMaxValue(dMaxOilTemp);
            oilTemp.setUnit("°C");
            oilTempSections.add(new eu.hansolo.medusa.Section(iOilTempRange1Start, iOilTempRange1Stop, yellowColor));
            oilTempSections.add(new eu.hansolo.medusa.Section(iOilTempRange2Start, iOilTempRange2Stop, greenColor));
            oilTempSections.add(new eu.hansolo.medusa.Section(iOilTempRange3Start, iOilTempRange3Stop, yellowColor));
            oilTempSections.add(new eu.hansolo.medusa.Section(iOilTempRange4Start, oilTemp.getMaxValue(), redColor));
            oilTemp.setSections(oilTempSections);

            airTemp.setMinValue(dMinAirTemp);
            airTemp.setMaxValue(dMaxAirTemp);
            airTemp.setUnit("°C");
            airTempSections.add(new eu.hansolo.medusa.Section(iAirTempRange1Start, airTemp.getMaxValue(), redColor));
            airTemp.setSections(airTempSections);
        }
    }

    /**
     * Supplies the window that owns the open and save dialogs.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
