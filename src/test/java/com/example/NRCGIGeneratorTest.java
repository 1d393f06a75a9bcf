/*
 * Drives the NRCGI_Generator Swing window end to end, the way a user would: it launches the
 * program through main, clicks buttons found by their text, answers the file chooser and message
 * dialogs that appear, and reads the results back from JTable views and models. Every read or
 * change of a component goes through onEdt or SwingUtilities.invokeAndWait so that it runs on the
 * event dispatch thread. Windows that appear later are found by polling with waitFor. Each test
 * gets a fresh frame from start and a fresh temporary directory, and close disposes every window
 * afterwards.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NRCGIGeneratorTest {
    /**
     * JUnit supplies a new temporary directory for each test, and the test workbooks and export
     * files are written inside it.
     */
    @TempDir
    Path dir;
    private NRCGI_Generator frame;

    @BeforeEach
    void start() throws Exception {
        NRCGI_Generator.main(new String[0]);
        // Polls until main has made the generator frame visible. The isVisible check skips frames
        // that earlier tests disposed but Frame.getFrames may still list.
        frame = waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof NRCGI_Generator && f.isVisible()) return (NRCGI_Generator) f;
            }
            return null;
        });
    }

    @AfterEach
    void close() throws Exception {
        // Disposes every window, dialogs included, so that no chooser or message pane from this
        // test can be picked up by visible in the next test.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    @Test
    void startShowsWindowWithCellAssignmentTab() throws Exception {
        assertEquals("NRCGI Generator V2.1", frame.getTitle());
        // The first tab and its 42-row table must already be present before any file is opened.
        assertEquals("Cell Assignment Calc", onEdt(() -> tabs().getTitleAt(0)));
        assertEquals(42, onEdt(() -> table(tabs().getComponentAt(0)).getRowCount()));
    }

    @Test
    void openPlanetExportBuildsSectorsAndMappingTabs() throws Exception {
        File notes = dir.resolve("notes.xlsx").toFile();
        // A text file with an .xlsx name cannot be parsed, so opening it must end in an error
        // dialog and not fill any tabs.
        Files.writeString(notes.toPath(), "not a workbook");
        open(notes);
        assertTrue(dialogMessage().startsWith("Error reading the Excel file"));

        File planet = workbook();
        // Sets a known modification time and checks it again after opening. This confirms that
        // reading the export leaves the file untouched.
        assertTrue(planet.setLastModified(1_000_000_000_000L));
        open(planet);
        TableModel sectors = onEdt(() -> sectors().getModel());
        assertEquals(4, sectors.getRowCount());
        assertEquals(1_000_000_000_000L, planet.lastModified());
        // Model row 0 comes from the first Sectors line. The Sites sheet supplies the gNodeB id
        // 1001 and site number 1 for SITE, and the column-4 block "n66_A" is the sector ID without
        // its "_DL_1" ending.
        assertEquals(List.of("SITE", "n66_A_DL_1", "1001", "1", "n66_A", "1", "S1"),
                row(sectors, 0, 0, 1, 2, 3, 4, 12, 13));
        assertEquals(List.of("SITE2", "n70_A_DL_2", "1002", "2", "n70_A", "2", "S2"),
                row(sectors, 3, 0, 1, 2, 3, 4, 12, 13));
        assertEquals(Set.of("S1", "S2"), onEdt(() -> mappingTables().keySet()));
        // Copying into a set makes the check ignore both order and any repeated n66_A entry, since
        // two S1 sectors carry that block.
        assertEquals(Set.of("n66_A", "n66_B"), onEdt(() -> Set.copyOf(column(mappingTables().get("S1"), 0))));
        assertEquals(List.of("n70_A"), onEdt(() -> column(mappingTables().get("S2"), 0)));
    }

    @Test
    void filterAndSortSectors() throws Exception {
        open(workbook());
        JTable table = onEdt(this::sectors);
        // The three parents are the viewport, then the scroll pane, then the panel that holds the
        // filter fields. The first text field inside that panel is treated as the Site ID filter.
        JTextField siteFilter = onEdt(() -> all(table.getParent().getParent().getParent(), JTextField.class).get(0));
        SwingUtilities.invokeAndWait(() -> siteFilter.setText("site2"));
        // The lowercase filter "site2" still matches SITE2, so the filter ignores case. "SITE"
        // does not contain "site2", so both SITE rows are hidden.
        assertEquals(List.of("SITE2", "SITE2"), onEdt(() -> column(table, 0)));
        SwingUtilities.invokeAndWait(() -> siteFilter.setText(""));
        assertEquals(List.of("SITE", "SITE", "SITE2", "SITE2"), onEdt(() -> column(table, 0)));
        // One toggle sorts column 1 in ascending order. column reads view order, so the sorted
        // result is what gets compared.
        SwingUtilities.invokeAndWait(() -> table.getRowSorter().toggleSortOrder(1));
        assertEquals(List.of("n66_A_DL_1", "n66_A_DL_1", "n66_B_DL_1", "n70_A_DL_2"), onEdt(() -> column(table, 1)));
    }

    @Test
    void submitComputesCellIdentitiesAndFlagsDuplicates() throws Exception {
        open(workbook());
        // Returns the carriers offered for block n66_A in scheme S1 before n66_1C is chosen.
        assertEquals(Set.of("n66_1C", "n66_2C", "n66_3C"), map("S1", "n66_A", "n66_1C"));
        press("Submit");
        assertEquals("No duplicate entries found.", dialogMessage());
        TableModel sectors = onEdt(() -> sectors().getModel());
        assertEquals(List.of("n66_1C", "9", 9, 4100105L, "13330400003E9009", "1383453908583485449", "SITE_1_n66_AWS4", "No", "No"),
                row(sectors, 0, 5, 6, 7, 8, 9, 10, 11, 14, 15));
        // Model row 2 is SITE2's n66_A sector. It gets 30 in column 7 where SITE's matching sector
        // got 9.
        assertEquals(List.of(30), row(sectors, 2, 7));
        // Row 1 is the n66_B sector, which was never mapped, so its computed columns stay blank.
        assertEquals(List.of("", "", "", ""), row(sectors, 1, 5, 6, 7, 11));

        // Maps n66_B to the same carrier as n66_A. Both SITE sectors then produce the same name,
        // and the table shows that name in the duplicate column 15 too.
        Component duplicates = submitWithDuplicates();
        sectors = onEdt(() -> sectors().getModel());
        assertEquals(List.of("SITE_1_n66_AWS4", "SITE_1_n66_AWS4"), row(sectors, 0, 14, 15));
        assertEquals(List.of("SITE_1_n66_AWS4", "SITE_1_n66_AWS4"), row(sectors, 1, 14, 15));
        assertEquals(2, onEdt(() -> table(duplicates).getRowCount()));
    }

    @Test
    void exportWritesSectorsWithDuplicatesFilled() throws Exception {
        // The path has no extension. The saved workbook is read back from out.xlsx, so the export
        // adds ".xlsx".
        File out = dir.resolve("out").toFile();
        // Exporting before any file is opened must report that the Sectors tab is missing.
        press("Export Data");
        choose(out);
        assertTrue(dialogMessage().startsWith("Sectors tab not found"));

        submitWithDuplicates();
        press("Export Data");
        choose(out);
        assertTrue(dialogMessage().startsWith("Data saved successfully"));
        try (Workbook saved = WorkbookFactory.create(new File(out.getPath() + ".xlsx"))) {
            Sheet sheet = saved.getSheet("Sectors");
            // One header row plus the four sector rows.
            assertEquals(5, sheet.getPhysicalNumberOfRows());
            assertEquals("Duplicate NR Cell Name", sheet.getRow(0).getCell(15).getStringCellValue());
            assertEquals("SITE_1_n66_AWS4", sheet.getRow(1).getCell(11).getStringCellValue());
            List<FillPatternType> fills = new ArrayList<>();
            for (int i = 1; i <= 4; i++) fills.add(sheet.getRow(i).getCell(0).getCellStyle().getFillPattern());
            // Only the two duplicated SITE sectors (model rows 0 and 1) get a solid fill when
            // exported.
            assertEquals(List.of(FillPatternType.SOLID_FOREGROUND, FillPatternType.SOLID_FOREGROUND,
                    FillPatternType.NO_FILL, FillPatternType.NO_FILL), fills);
        }
    }

    /**
     * Builds a two-sheet export in the temporary directory. Sectors holds four sectors over two
     * display schemes, and Sites gives each site ID its number and gNodeB id. Each call overwrites
     * planet.xlsx.
     */
    private File workbook() throws Exception {
        File file = dir.resolve("planet.xlsx").toFile();
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            fill(wb.createSheet("Sectors"), new String[][]{
                    {"Display Scheme", "Site ID", "Sector ID"},
                    {"S1", "SITE", "n66_A_DL_1"}, {"S1", "SITE", "n66_B_DL_1"},
                    {"S1", "SITE2", "n66_A_DL_1"}, {"S2", "SITE2", "n70_A_DL_2"}});
            fill(wb.createSheet("Sites"), new String[][]{
                    {"Custom: gNodeB_Site_Number", "Region", "Site ID", "Custom: gNodeB_Id"},
                    {"1", "East", "SITE", "1001"}, {"2", "West", "SITE2", "1002"}});
            wb.write(out);
        }
        return file;
    }

    private static void fill(Sheet sheet, String[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(i);
            for (int j = 0; j < rows[i].length; j++) row.createCell(j).setCellValue(rows[i][j]);
        }
    }

    private void open(File file) throws Exception {
        press("Open Planet Export");
        choose(file);
    }

    private void press(String text) throws Exception {
        AbstractButton button = onEdt(() -> all(frame, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().get());
        // invokeLater is used because a button that opens a modal dialog does not return from
        // doClick until the dialog closes. With invokeAndWait the test thread would block and
        // could never answer that dialog.
        SwingUtilities.invokeLater(button::doClick);
    }

    private void choose(File file) throws Exception {
        // approveSelection closes the chooser as if the user had accepted the file chosen here.
        JFileChooser chooser = waitFor(() -> visible(JFileChooser.class));
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private String dialogMessage() throws Exception {
        JOptionPane pane = waitFor(() -> visible(JOptionPane.class));
        String message = onEdt(() -> String.valueOf(pane.getMessage()));
        // Setting the value closes the dialog, which lets the pending doClick on the event thread
        // return.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return message;
    }

    /**
     * Opens the combo editor in column 1 on the row whose column-0 block equals block, so that
     * block must be listed. It records every item offered, then selects carrier. The later
     * assertions expect that selection to reach the mapping used by Submit.
     */
    private Set<Object> map(String scheme, String block, String carrier) throws Exception {
        return onEdt(() -> {
            JTable table = mappingTables().get(scheme);
            table.editCellAt(column(table, 0).indexOf(block), 1);
            JComboBox<?> combo = (JComboBox<?>) table.getEditorComponent();
            Set<Object> offered = new HashSet<>();
            for (int i = 0; i < combo.getItemCount(); i++) offered.add(combo.getItemAt(i));
            combo.setSelectedItem(carrier);
            return offered;
        });
    }

    private Component submitWithDuplicates() throws Exception {
        open(workbook());
        map("S1", "n66_A", "n66_1C");
        map("S1", "n66_B", "n66_1C");
        press("Submit");
        // Waits until Submit has switched the selected tab to "Duplicate Data" and returns that
        // tab's component. Until then the inner call yields null and polling continues.
        return waitFor(() -> onEdt(() -> "Duplicate Data".equals(tabs().getTitleAt(tabs().getSelectedIndex()))
                ? tabs().getSelectedComponent() : null));
    }

    /**
     * The first tabbed pane found in a depth-first walk is taken to be the frame's main tab set.
     */
    private JTabbedPane tabs() {
        return all(frame, JTabbedPane.class).get(0);
    }

    private JTable sectors() {
        return table(tabs().getComponentAt(tabs().indexOfTab("Sectors")));
    }

    private Map<String, JTable> mappingTables() {
        Map<String, JTable> tables = new HashMap<>();
        // Each panel with a titled border in the Mapping tab is one display scheme. Its title
        // becomes the key and its first table the value, and a later panel with the same title
        // replaces an earlier one.
        for (JPanel group : all(tabs().getComponentAt(tabs().indexOfTab("Mapping")), JPanel.class)) {
            if (group.getBorder() instanceof TitledBorder) {
                tables.put(((TitledBorder) group.getBorder()).getTitle(), table(group));
            }
        }
        return tables;
    }

    /**
     * Reads through the JTable, so rows come in view order after any filter or sort. Callers must
     * be on the event thread.
     */
    private static List<Object> column(JTable table, int column) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++) values.add(table.getValueAt(i, column));
        return values;
    }

    private static JTable table(Component root) {
        return all(root, JTable.class).get(0);
    }

    /**
     * Reads through the model, so indices are model rows and ignore the view's filtering and
     * sorting.
     */
    private static List<Object> row(TableModel model, int row, int... columns) throws Exception {
        return onEdt(() -> {
            List<Object> values = new ArrayList<>();
            for (int column : columns) values.add(model.getValueAt(row, column));
            return values;
        });
    }

    /**
     * Skips the generator frame so that only dialogs are searched. Returns the first matching
     * component of the first showing window that has one, or null so that waitFor keeps polling.
     */
    private static <T extends Component> T visible(Class<T> type) throws Exception {
        return onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && !(window instanceof NRCGI_Generator) && !all(window, type).isEmpty()) {
                    return all(window, type).get(0);
                }
            }
            return null;
        });
    }

    /**
     * Pre-order depth-first search that includes root itself. Index 0 is therefore the match
     * nearest the top and earliest in child order.
     */
    private static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) found.addAll(all(child, type));
        }
        return found;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    private static <T> T waitFor(Callable<T> call) throws Exception {
        // Polls up to 200 times with 50 ms between tries, about ten seconds in all, before
        // failing.
        for (int i = 0; i < 200; i++) {
            T value = call.call();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
