/*
 * Drives the real view and Controller end to end through the JavaFX thread. Each test loads the
 * FXML with load(), feeds serial records from a bash script that serves a pty at LINK, and acts
 * through buttons, mouse clicks, Alerts and native file dialogs. Work on the view goes through
 * fx(), and results that arrive later are polled with waitFor(). The two preference keys are saved
 * and cleared before each test and restored after it. Each test's controllers and stages are kept
 * so that cleanUp can close them, stop the script and reset the default time zone.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.hansolo.medusa.Gauge;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job, through the view and Controller as Main joins them. The ECU is
 * stubs/ecu-standin.sh on a pty linked at LINK; GTK file dialogs are answered with xdotool.
 */
class JobsTest {
    /**
     * Path the ECU script links its pty to; portOpen() resolves it to find out whether this JVM
     * holds the port.
     */
    static final String LINK = "/dev/ttyECUtest";
    /**
     * Only these preference keys are cleared and restored around each test; other keys under the
     * node are untouched.
     */
    static final String[] PREF_KEYS = {"PORT_NAME", "IMPERIAL"};
    /**
     * Offset added to epoch ticks; openSession multiplies milliseconds by 10000, so one tick is
     * 100 ns in the timestamps it writes.
     */
    static final long TICKS_AT_EPOCH = 621355968000000000L;
    /**
     * Comma-separated ECU records in the order the .ulr column heading starts with; the tests
     * compare gauges with these fields, e.g. 2400 rpm and 1013 static pressure here.
     */
    static final String REC1 = "2104,0,2400,45,1013,20,4.2,100,3.0,12.5,45,13.8";
    static final String REC2 = "2108,5,3000,60,990,25,5.0,100,3.5,15,50,14.1";

    /**
     * Same node the Controller uses for its preferences, so the tests can clear what a previous
     * run stored and check what a test leaves behind.
     */
    final Preferences prefs = Preferences.userRoot().node(Controller.class.getName());
    /**
     * Holds one old value (or null) per PREF_KEYS entry, in the same order, so cleanUp can pair
     * them up by index.
     */
    final List<String> savedPrefs = new ArrayList<>();
    /**
     * Every Controller and Stage a test creates is added here so cleanUp can close it even when
     * the test fails.
     */
    final List<Controller> controllers = new ArrayList<>();
    final List<Stage> stages = new ArrayList<>();
    Process standIn;

    /**
     * JUnit creates and deletes this directory for each test; records files and .ulr sessions are
     * written into it.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        // The FX toolkit can be started only once per JVM, so this runs once for the whole class.
        Platform.startup(() -> { });
        // Without this, closing every stage in cleanUp would shut the toolkit down and later tests
        // could not run fx().
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void clearPrefs() {
        // Each test starts with no unit or port preference, so the view comes up metric and with
        // nothing preselected from a stored value.
        for (String key : PREF_KEYS) {
            savedPrefs.add(prefs.get(key, null));
            prefs.remove(key);
        }
    }

    @AfterEach
    void cleanUp() throws Exception {
        // mayClose runs first so open ports are released and playback stops before the stages go.
        for (Controller ctrl : controllers) {
            try {
                fx(ctrl::mayClose);
            } catch (Exception closedAlready) {
                // a test closed it: a second mayClose finds no playback timer
            }
        }
        // Stages close on the FX thread; fx waits until that is done.
        fx(() -> { stages.forEach(Stage::close); return null; });
        stopStandIn();
        // Passing null makes the JVM take its default zone again after the playback test changed
        // it.
        TimeZone.setDefault(null);
        // A key that had no value before the test is removed again instead of being stored as
        // null.
        for (int i = 0; i < PREF_KEYS.length; i++) {
            if (savedPrefs.get(i) == null) prefs.remove(PREF_KEYS[i]);
            else prefs.put(PREF_KEYS[i], savedPrefs.get(i));
        }
    }

    @Test
    void startOpensTheWindowWithItsController() throws Exception {
        Stage stage = fx(() -> {
            Stage s = new Stage();
            stages.add(s);
            new Main().start(s);
            return s;
        });
        // Checks what Main.start sets on the stage, beyond what load() does itself.
        assertEquals("ULRead", stage.getTitle());
        assertEquals(1, stage.getIcons().size());
        Parent root = stage.getScene().getRoot();
        // With the unit preference cleared, the gauges come up metric.
        assertEquals("bar", ((Gauge) root.lookup("#staticPressure")).getUnit());
        assertEquals("°C", ((Gauge) root.lookup("#oilTemp")).getUnit());
        // Each ignition pane gets exactly one child, the lamp that lampLit inspects.
        assertEquals(1, ((Pane) root.lookup("#ign1pane")).getChildren().size());
        assertEquals(1, ((Pane) root.lookup("#ign2Pane")).getChildren().size());
    }

    @Test
    void portListPreselectsThePortReadLast() throws Exception {
        // The script must be serving before load(), because loadDeviceList lists ports while the
        // view loads.
        standIn(1000, REC1);
        Parent first = load();
        ChoiceBox<?> picker = (ChoiceBox<?>) first.lookup("#portPicker");
        assertTrue(picker.getItems().stream().anyMatch(p -> p.toString().equals("PTY Device")));
        startReading(first);
        stopReading(first);
        // The script starts afresh before the second load lists ports, so the PTY Device entry
        // exists to be preselected.
        standIn(1000, REC1);

        Parent second = load();
        assertEquals("PTY Device", ((ChoiceBox<?>) second.lookup("#portPicker")).getValue().toString());
    }

    @Test
    void liveReadingShowsEachRecordAndStopClosesThePort() throws Exception {
        standIn(100, REC1, REC2);
        Parent root = load();
        Gauge rpm = (Gauge) root.lookup("#rpm");
        List<Double> shown = new ArrayList<>();
        // Records every value change, so the list shows that each record reaches the gauge once
        // and in order.
        rpm.valueProperty().addListener((o, was, now) -> shown.add(now.doubleValue()));
        startReading(root);
        waitFor(() -> rpm.getValue() == 3000);

        // 2400 then 3000 is REC1 then REC2, with no record dropped or shown twice.
        assertEquals(List.of(2400.0, 3000.0), shown);
        assertEquals(60, gauge(root, "throttlePos"));
        assertEquals(0.99, gauge(root, "staticPressure"), 1e-6);
        assertEquals(25, gauge(root, "airTemp"));
        assertEquals(5, gauge(root, "oilPressure"));
        assertEquals(100, gauge(root, "oilTemp"));
        assertEquals(3.5, gauge(root, "fuelPressure"));
        assertEquals(50, gauge(root, "ecuTemp"));
        assertEquals(14.1, gauge(root, "ecuVoltage"), 1e-6);
        // The sensor label can update later than the rpm gauge, so it is polled; the test expects
        // sensor status 5 to produce both faults.
        waitFor(() -> "Airtemp sensor fault, Map sensor fault".equals(label(root, "lblSensor")));
        assertEquals("21", label(root, "lblVersion"));
        assertEquals("Fuel flow: 15.0 L/h", label(root, "lblFuelFlow"));
        assertNotNull(((Gauge) root.lookup("#airTemp")).getBackgroundPaint());
        // For REC2 the lamp in the first ignition pane must be dark and the one in the second lit.
        assertFalse(lampLit(root, "ign1pane"));
        assertTrue(lampLit(root, "ign2Pane"));

        stopReading(root);
    }

    @Test
    void startWithNoPortTellsTheUserAndShowsStartAgain() throws Exception {
        Parent root = load();
        // Emptying the port list before firing Start makes the Controller find no port selected.
        fx(() -> {
            ((ChoiceBox<?>) root.lookup("#portPicker")).setItems(FXCollections.observableArrayList());
            ((ButtonBase) root.lookup("#btnStartStop")).fire();
            return null;
        });
        // Answering the Alert also checks its header text.
        assertEquals("Please select a serial port", answerAlert("Ok"));
        assertEquals("Start", fx(() -> ((Button) root.lookup("#btnStartStop")).getText()));
    }

    @Test
    void imperialConvertsAndIsRestoredOnTheNextLoad() throws Exception {
        standIn(100, REC1);
        Parent root = load();
        // The units switch before any record arrives, so the gauge units change on the radio
        // button alone.
        fx(() -> { ((ButtonBase) root.lookup("#rbtImperial")).fire(); return null; });
        assertEquals("psi", ((Gauge) root.lookup("#oilPressure")).getUnit());
        assertEquals("°F", ((Gauge) root.lookup("#oilTemp")).getUnit());
        assertEquals("inHg", ((Gauge) root.lookup("#staticPressure")).getUnit());

        startReading(root);
        // oilTemp reads 0 until the first record arrives, so a nonzero value means REC1 has been
        // shown.
        waitFor(() -> gauge(root, "oilTemp") != 0);
        // REC1 has 100 °C oil, 1013 static pressure and 4.2 oil pressure; the test expects 212 °F,
        // 29.91 inHg and 60.92 psi.
        assertEquals(212, gauge(root, "oilTemp"));
        assertEquals(29.91, gauge(root, "staticPressure"), 1e-4);
        assertEquals(60.92, gauge(root, "oilPressure"), 1e-4);

        // A second view loaded in the same test reads the IMPERIAL preference the first view
        // stored.
        Parent again = load();
        assertTrue(((RadioButton) again.lookup("#rbtImperial")).isSelected());
        assertEquals("°F", ((Gauge) again.lookup("#airTemp")).getUnit());
    }

    @Test
    void recordWritesTheShownRecordsInTheUlrLayout() throws Exception {
        standIn(100, REC1, REC2);
        Parent root = load();
        File file = dir.resolve("session.ulr").toFile();
        record(root, file);
        assertTrue(root.lookup("#sessionRecording").isVisible());
        startReading(root);
        waitFor(() -> gauge(root, "rpm") == 3000);
        // Stop is a mouse-click handler, not a button action, so click() is used rather than
        // fire().
        fx(() -> { click(root.lookup("#btnRecordStop")); return null; });

        assertTrue(root.lookup("#sessionOpen").isVisible());
        List<String> lines = Files.readAllLines(file.toPath());
        // Six lines are the header, start ticks, column heading, the two records and end ticks.
        assertEquals(6, lines.size());
        assertTrue(lines.get(0).startsWith("Logging started on: "));
        assertTrue(lines.get(2).startsWith("Version/Ignition status,Sensor status,Engine speed"));
        assertTrue(lines.get(3).startsWith("2104,0,2400,") && lines.get(3).endsWith("13.8"));
        // The exact length fixes how the record is written out between its first and last fields;
        // it is longer than the raw REC1 line.
        assertEquals(161, lines.get(3).length());
        assertTrue(lines.get(4).startsWith("2108,5,3000,") && lines.get(4).endsWith("14.1"));
        // The end ticks written on stop cannot be earlier than the start ticks.
        assertTrue(Long.parseLong(lines.get(5)) >= Long.parseLong(lines.get(1)));
    }

    @Test
    void recordThatCannotBeWrittenSaysSoAndTheNextStartsClean() throws Exception {
        Parent root = load();
        // The directory exists while the save dialog is answered and is deleted before Stop, so
        // the write fails only when the recording ends.
        Path gone = Files.createDirectory(dir.resolve("gone"));
        record(root, gone.resolve("lost.ulr").toFile());
        Files.delete(gone);
        // runLater instead of fx, since this thread must answer the error Alert that the click
        // raises.
        Platform.runLater(() -> click(root.lookup("#btnRecordStop")));
        assertTrue(answerAlert("Ok").startsWith("Could not write "));

        File next = dir.resolve("next.ulr").toFile();
        record(root, next);
        fx(() -> { click(root.lookup("#btnRecordStop")); return null; });
        // Four lines (header, start, heading, end) and no records show that the failed recording
        // left nothing behind.
        assertEquals(4, Files.readAllLines(next.toPath()).size());
    }

    @Test
    void openedSessionShowsTheRecordAtTheSlider() throws Exception {
        // The zone has a nonzero offset on the session's day, yet the labels must show the
        // wall-clock time stored in the ticks.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney")); // in daylight time on 1 January
        Parent root = load();
        openSession(root, 3000);

        assertTrue(root.lookup("#sessionPlayback").isVisible());
        assertFalse(root.lookup("#sessionOpen").isVisible());
        // With lengthMs 3000 the end label is three seconds after the start.
        assertEquals("10:00:00", label(root, "lblPlaybackStart"));
        assertEquals("10:00:03", label(root, "lblPlaybackEnd"));
        Slider slider = (Slider) root.lookup("#playbackSlider");
        // Three records give slider positions 0 to 2.
        assertEquals(2, slider.getMax());
        fx(() -> { slider.setValue(1); return null; });
        // Position 1 is REC2, so rpm shows 3000.
        assertEquals(3000, gauge(root, "rpm"));
        waitFor(() -> "10:00:01".equals(label(root, "lblPlaybackCurrent")));
    }

    @Test
    void playRunsToTheEndAndStopReturnsToOpen() throws Exception {
        Parent root = load();
        openSession(root, 300);
        Slider slider = (Slider) root.lookup("#playbackSlider");
        // Becomes true, and stays true, once any slider change happens off the FX thread.
        AtomicBoolean offFxThread = new AtomicBoolean();
        slider.valueProperty().addListener((o, was, now) -> offFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
        fx(() -> { click(root.lookup("#btnPlaybackPlay")); return null; });
        // A 300 ms session lets playback reach the last record, index 2, quickly.
        waitFor(() -> slider.getValue() == 2);
        // The last record is REC2 with its rpm changed to 4000.
        assertEquals(4000, gauge(root, "rpm"));
        assertFalse(offFxThread.get());

        fx(() -> { click(root.lookup("#btnPlaybackStop")); return null; });
        assertTrue(root.lookup("#sessionOpen").isVisible());
        assertFalse(root.lookup("#sessionPlayback").isVisible());
    }

    @Test
    void mayCloseClosesThePortAndSavesARecordingOnYes() throws Exception {
        standIn(100, REC1);
        Parent reading = load();
        Controller readingCtrl = controllers.get(0);
        startReading(reading);
        waitFor(() -> gauge(reading, "rpm") == 2400);
        // With no recording, mayClose returns true without a dialog and lets go of the port.
        assertTrue(fx(readingCtrl::mayClose));
        waitFor(() -> !portOpen());

        Parent root = load();
        File file = dir.resolve("closed.ulr").toFile();
        record(root, file);
        CompletableFuture<Boolean> closing = new CompletableFuture<>();
        // mayClose waits for the Alert on the FX thread, so it runs through runLater and its
        // result is caught in a future while this thread answers Yes.
        Platform.runLater(() -> closing.complete(controllers.get(1).mayClose()));
        answerAlert("Yes");
        assertTrue(closing.get(10, TimeUnit.SECONDS));
        // Answering Yes wrote the recording to its file before mayClose returned.
        assertTrue(Files.readAllLines(file.toPath()).get(0).startsWith("Logging started on: "));
    }

    // --- how the tests reach the program ---

    /** Loads the view as Main.start does and shows it on a Stage of its own. */
    Parent load() throws Exception {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource("ulread_ui.fxml"));
            Parent root = loader.load();
            Controller ctrl = loader.getController();
            // Fills the port picker before the stage exists and is shown, matching the order the
            // tests rely on.
            ctrl.loadDeviceList();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 900, 700));
            ctrl.setStage(stage);
            stage.show();
            controllers.add(ctrl);
            stages.add(stage);
            return root;
        });
    }

    void standIn(int delayMs, String... records) throws Exception {
        stopStandIn();
        Path file = dir.resolve("records.txt");
        Files.write(file, List.of(records));
        // Arguments are the records file, the link path and the delay in ms between records;
        // inheritIO shows the script's output in the test log.
        standIn = new ProcessBuilder("bash", "stubs/ecu-standin.sh", file.toString(), LINK, String.valueOf(delayMs))
                .inheritIO().start();
        // The link appears only once the pty is ready, so tests wait for it before listing ports.
        waitFor(() -> Files.exists(Paths.get(LINK)));
    }

    void stopStandIn() throws Exception {
        if (standIn != null) {
            // Descendants are listed while the script is still alive, because once it dies they
            // are no longer found as its descendants.
            standIn.descendants().forEach(ProcessHandle::destroy);
            standIn.destroy();
            // Waits at most five seconds so cleanUp cannot hang on a process that does not exit.
            standIn.waitFor(5, TimeUnit.SECONDS);
        }
    }

    void startReading(Parent root) throws Exception {
        fx(() -> {
            @SuppressWarnings("unchecked")
            ChoiceBox<Object> picker = (ChoiceBox<Object>) root.lookup("#portPicker");
            // get() fails the test if the PTY Device entry is missing from the list.
            picker.setValue(picker.getItems().stream().filter(p -> p.toString().equals("PTY Device")).findFirst().get());
            ((ButtonBase) root.lookup("#btnStartStop")).fire();
            return null;
        });
        // Start returns before the port is open, so the open file descriptor is polled.
        waitFor(this::portOpen);
    }

    void stopReading(Parent root) throws Exception {
        fx(() -> { ((ButtonBase) root.lookup("#btnStartStop")).fire(); return null; });
        // Firing Start/Stop again while reading flips the button back to Start.
        assertEquals("Start", ((Button) root.lookup("#btnStartStop")).getText());
        waitFor(() -> !portOpen());
    }

    /** True while this JVM holds the stand-in's pty open. */
    boolean portOpen() {
        try {
            Path pty = Paths.get(LINK).toRealPath();
            // Each entry under /proc/self/fd is a link to a file this process holds open.
            File[] fds = new File("/proc/self/fd").listFiles();
            for (File fd : fds) {
                try {
                    // The real pty path is compared, not LINK, because the descriptors point to
                    // the resolved device.
                    if (Files.readSymbolicLink(fd.toPath()).equals(pty)) return true;
                } catch (Exception gone) {
                    // the fd closed while listing
                }
            }
        } catch (Exception noLink) {
            // A missing link means the script is not serving, so no port can be open.
            return false;
        }
        return false;
    }

    /** Writes a .ulr of three records starting 10:00:00 and opens it through the Open session dialog. */
    void openSession(Parent root, long lengthMs) throws Exception {
        // Converts the instant to ticks: epoch milliseconds times 10000 plus TICKS_AT_EPOCH.
        long start = Instant.parse("2026-01-01T10:00:00Z").toEpochMilli() * 10000 + TICKS_AT_EPOCH;
        File file = dir.resolve("played.ulr").toFile();
        // The end ticks are lengthMs later than the start, which sets how long the session plays
        // and what the end label shows.
        Files.write(file.toPath(), List.of("Logging started on: 1/1/26 10:00:00", String.valueOf(start),
                "Version/Ignition status,Sensor status,Engine speed", REC1,
                REC2, REC2.replace(",3000,", ",4000,"), String.valueOf(start + lengthMs * 10000)));
        // Started before the button fires, since the file dialog holds the FX thread until it is
        // answered.
        answerFileDialog("Open Resource File", file);
        fx(() -> { button(root, "Open session").fire(); return null; });
    }

    /** Types the path into the GTK file dialog titled title, as a user does, once it shows. */
    void answerFileDialog(String title, File file) throws Exception {
        // The script waits up to 60 s for the named window, opens its location entry with ctrl+l
        // and types the path; then it presses Return every half second for as long as a window
        // with that title exists.
        new ProcessBuilder("bash", "-c", "timeout 60 xdotool search --sync --name \"$0\" windowfocus --sync key ctrl+l type \"$1\"; "
                + "while sleep 0.5; xdotool search --name \"$0\" >/dev/null; do xdotool key Return; done", title, file.getPath())
                .inheritIO().start();
    }

    /** Saves a recording to file through the Record button and its GTK dialog. */
    void record(Parent root, File file) throws Exception {
        // The Record button's save dialog is found by this title.
        answerFileDialog("Save Image", file);
        fx(() -> { button(root, "Record").fire(); return null; });
    }

    /** Waits for the Alert, fires its button named text and returns the Alert's header. */
    static String answerAlert(String text) throws Exception {
        // The Alert may open a little later, so the window list is polled on the FX thread until
        // one holds a DialogPane.
        waitFor(() -> fx(() -> dialog() != null));
        return fx(() -> {
            DialogPane pane = dialog();
            // get() fails the test when the Alert has no button with that text.
            ButtonType type = pane.getButtonTypes().stream().filter(b -> b.getText().equals(text)).findFirst().get();
            ((Button) pane.lookupButton(type)).fire();
            return pane.getHeaderText();
        });
    }

    /**
     * Returns the DialogPane of the first window whose scene root is one, or null when none is
     * showing.
     */
    static DialogPane dialog() {
        for (Window window : Window.getWindows()) {
            if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane pane) return pane;
        }
        return null;
    }

    /**
     * Finds a button by its text among nodes styled as buttons; get() fails when none has that
     * text.
     */
    static Button button(Parent root, String text) {
        return (Button) root.lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && b.getText().equals(text)).findFirst().get();
    }

    static void click(Node node) {
        // A synthesized single primary-button MOUSE_CLICKED at 0,0, for controls that respond to
        // clicks rather than to fire().
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    static double gauge(Parent root, String id) {
        return ((Gauge) root.lookup("#" + id)).getValue();
    }

    static String label(Parent root, String id) {
        return ((Label) root.lookup("#" + id)).getText();
    }

    static boolean lampLit(Parent root, String paneId) {
        // The Led sits as the pane's first child, and its Circle as the Led's first child.
        Parent led = (Parent) ((Pane) root.lookup("#" + paneId)).getChildren().get(0);
        // A lit lamp has exactly Color.GREEN as its fill; a dark one has a darkened colour, which
        // does not compare equal.
        return Color.GREEN.equals(((Circle) led.getChildrenUnmodifiable().get(0)).getFill());
    }

    static <T> T fx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The work runs on the FX thread and its value or exception is handed back through the
        // future.
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Calling this on the FX thread would block it until the timeout, because the queued work
        // could never run.
        return result.get(60, TimeUnit.SECONDS);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Fails after 15 s of polling every 50 ms; the condition runs on the calling thread.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
