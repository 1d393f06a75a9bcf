/*
 * Builds a Swing window that reads an .xlsx workbook with a Sites sheet and a Sectors sheet, lets
 * the user map each carrier channel block to a carrier from a built-in table, and derives
 * per-sector cell IDs, hex and decimal global cell IDs and cell names. Opening a file streams the
 * sheets through SAX handlers: SitesDataHandler first fills a site-ID map of gNodeB ID and site
 * number, then StreamingSheetHandler builds the Sectors table model from that map. The Sectors
 * tab, the Mapping tab's Submit action and the Duplicate Data tab all work on that one model,
 * which applyMapping fills in place. The built-in carrier/sector assignment table feeds both the
 * combo box choices and the cell assignment lookup. Export Data writes the Sectors model to a new
 * workbook with duplicate rows filled red.
 */
package com.example;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The frame owns all window state and both button actions; the nested handlers and renderer are
 * static and get what they need through their constructors.
 */
public class NRCGI_Generator extends JFrame {
    /**
     * Tab 0 always holds the built-in assignment table; opening a file removes every tab after it
     * and adds Sectors and Mapping, and applyMapping may add Duplicate Data. Several methods find
     * tabs by their title, so these titles must stay the same everywhere.
     */
    private JTabbedPane tabbedPane;
    /**
     * Shared by the open and save dialogs, so the .xlsx filter and the last visited directory
     * carry over from one to the other.
     */
    private JFileChooser fileChooser;

    /**
     * Fixed carrier/sector table: seven carriers times six sectors gives 42 rows, and the
     * assignments 0 to 41 each appear once, with sectors 1 to 3 using 0–20 and sectors 4 to 6
     * using 21–41. Sectors are one-character strings so they match the key taken from the end of a
     * Sector ID.
     */
    private static class HardcodedData {
        public static final String[] COLUMN_NAMES = {"Carrier", "Sector", "Cell Assignment"};
        public static final Object[][] DATA = {
                {"n29_1C", "1", 3}, {"n29_1C", "2", 4}, {"n29_1C", "3", 5},
                {"n29_1C", "4", 24}, {"n29_1C", "5", 25}, {"n29_1C", "6", 26},
                {"n66_1C", "1", 9}, {"n66_1C", "2", 10}, {"n66_1C", "3", 11},
                {"n66_1C", "4", 30}, {"n66_1C", "5", 31}, {"n66_1C", "6", 32},
                {"n66_2C", "1", 15}, {"n66_2C", "2", 16}, {"n66_2C", "3", 17},
                {"n66_2C", "4", 36}, {"n66_2C", "5", 37}, {"n66_2C", "6", 38},
                {"n66_3C", "1", 18}, {"n66_3C", "2", 19}, {"n66_3C", "3", 20},
                {"n66_3C", "4", 39}, {"n66_3C", "5", 40}, {"n66_3C", "6", 41},
                {"n70_1C", "1", 12}, {"n70_1C", "2", 13}, {"n70_1C", "3", 14},
                {"n70_1C", "4", 33}, {"n70_1C", "5", 34}, {"n70_1C", "6", 35},
                {"n71_1C", "1", 6}, {"n71_1C", "2", 7}, {"n71_1C", "3", 8},
                {"n71_1C", "4", 27}, {"n71_1C", "5", 28}, {"n71_1C", "6", 29},
                {"n71_2C", "1", 0}, {"n71_2C", "2", 1}, {"n71_2C", "3", 2},
                {"n71_2C", "4", 21}, {"n71_2C", "5", 22}, {"n71_2C", "6", 23}
        };
    }

    /**
     * Carrier → (sector → assignment string) index built once at class load, e.g. carrier "n66_2C"
     * and sector "3" give "17". Only applyMapping reads it, and nothing changes it after the
     * static block.
     */
    private static final Map<String, Map<String, String>> HARDCODED_CELL_ASSIGNMENTS = new HashMap<>();
    static {
        for (Object[] row : HardcodedData.DATA) {
            String carrier = (String) row[0];
            String sectorId = (String) row[1];
            // Stored as text so applyMapping can write it straight into the model and parse it
            // with Integer.parseInt when it computes the local cell ID.
            String cellAssignment = String.valueOf(row[2]);
            HARDCODED_CELL_ASSIGNMENTS.computeIfAbsent(carrier, k -> new HashMap<>()).put(sectorId, cellAssignment);
        }
    }

    /**
     * Builds the frame and its two buttons, adds the fixed tab, then shows the window; main starts
     * it through invokeLater, so it runs on the event thread.
     */
    public NRCGI_Generator() {
        super("NRCGI Generator V2.1");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setLocationRelativeTo(null);

        tabbedPane = new JTabbedPane();
        fileChooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Excel Files (*.xlsx)", "xlsx");
        fileChooser.setFileFilter(filter);

        JPanel topPanel = new JPanel(new BorderLayout());
        JLabel supportLabel = new JLabel("For Support Email: support@tools.example");
        supportLabel.setForeground(Color.RED);
        supportLabel.setHorizontalAlignment(JLabel.CENTER);
        JPanel buttonPanel = new JPanel();
        JButton openButton = new JButton("Open Planet Export");
        JButton saveButton = new JButton("Export Data");
        // Both actions run on the event thread and change the tabs directly.
        openButton.addActionListener(e -> openExcelFile());
        saveButton.addActionListener(e -> saveExcelFile());
        buttonPanel.add(openButton);
        buttonPanel.add(saveButton);
        topPanel.add(buttonPanel, BorderLayout.CENTER);

        add(topPanel, BorderLayout.NORTH);
        add(tabbedPane, BorderLayout.CENTER);
        add(supportLabel, BorderLayout.SOUTH);

        // Added before any file is opened, so it is always tab 0, which openExcelFile keeps when
        // it clears older tabs.
        loadHardcodedDataTab();
        setVisible(true);
    }

    /**
     * Shows the built-in table in its own model; edits there change only this view, because
     * HARDCODED_CELL_ASSIGNMENTS was already built from the array at class load.
     */
    private void loadHardcodedDataTab() {
        DefaultTableModel model = new DefaultTableModel(HardcodedData.DATA, HardcodedData.COLUMN_NAMES);
        JTable table = new JTable(model);
        JScrollPane scrollPane = new JScrollPane(table);
        tabbedPane.addTab("Cell Assignment Calc", scrollPane);
    }

    /**
     * Reads the chosen workbook in two streaming passes and builds the Sectors and Mapping tabs.
     * The first pass parses only the sheet named Sites into sitesData; the package is then
     * reopened and the second pass parses the sheet named Sectors with that complete map, so
     * Sectors may come before Sites in the workbook. Sheets with other names are skipped. A read
     * or parse error shows a dialog and leaves whatever tabs were added before it.
     */
    private void openExcelFile() {
        int returnValue = fileChooser.showOpenDialog(this);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            // Drops Sectors, Mapping and Duplicate Data from any earlier file while keeping tab 0.
            while (tabbedPane.getTabCount() > 1) {
                tabbedPane.remove(1);
            }

            // Held outside the try so the finally block can close the second package; the first
            // one is closed by try-with-resources.
            OPCPackage newPkg = null;
            try (OPCPackage pkg = OPCPackage.open(selectedFile.getPath(), PackageAccess.READ)) {
                XSSFReader xssfReader = new XSSFReader(pkg);
                // Shared-strings table that the handlers use to turn a cell of type "s" from an
                // index into its text.
                SharedStringsTable sst = (SharedStringsTable) xssfReader.getSharedStringsTable();
                XMLReader parser = XMLReaderFactory.createXMLReader();
                // The parser is told not to resolve external general or parameter entities in the
                // sheet XML.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                // Site ID → {gNodeB ID, gNodeB site number}, filled by the first pass and read by
                // StreamingSheetHandler in the second.
                Map<String, String[]> sitesData = new HashMap<>();
                XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();

                while (sheets.hasNext()) {
                    InputStream sheetInputStream = sheets.next();
                    String sheetName = sheets.getSheetName();
                    // Exact, case-sensitive name match; a workbook without a Sites sheet leaves
                    // sitesData empty, and every Sectors row then gets empty gNodeB fields.
                    if (sheetName.equals("Sites")) {
                        SitesDataHandler sitesHandler = new SitesDataHandler(sst, sitesData);
                        parser.setContentHandler(sitesHandler);
                        parser.parse(new InputSource(sheetInputStream));
                    }
                    sheetInputStream.close();
                }

                pkg.close();
                // Reopening the file gives a fresh reader and sheet iterator, since the first
                // iterator was used up by the Sites pass.
                newPkg = OPCPackage.open(selectedFile.getPath(), PackageAccess.READ);
                xssfReader = new XSSFReader(newPkg);
                sst = (SharedStringsTable) xssfReader.getSharedStringsTable();
                sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();

                while (sheets.hasNext()) {
                    InputStream sheetInputStream = sheets.next();
                    String sheetName = sheets.getSheetName();
                    // Each sheet named Sectors yields one tab titled with that name; applyMapping
                    // and saveExcelFile later find it by the title "Sectors".
                    if (sheetName.equals("Sectors")) {
                        StreamingSheetHandler handler = new StreamingSheetHandler(sst, sitesData);
                        parser.setContentHandler(handler);
                        parser.parse(new InputSource(sheetInputStream));
                        // The model stays null when the sheet has no row element, so no table or
                        // Mapping tab is added then.
                        if (handler.getTableModel() != null) {
                            JTable table = new JTable(handler.getTableModel());
                            // Apply custom renderer to highlight duplicates
                            DuplicateHighlightRenderer renderer = new DuplicateHighlightRenderer(table);
                            for (int i = 0; i < table.getColumnCount(); i++) {
                                table.getColumnModel().getColumn(i).setCellRenderer(renderer);
                            }

                            // The sorter reorders only the view; the renderer maps back to model
                            // rows, and applyMapping and export read the model in its own order.
                            TableRowSorter<TableModel> sorter = new TableRowSorter<>(table.getModel());
                            table.setRowSorter(sorter);

                            JPanel sectorsPanel = new JPanel(new BorderLayout());
                            JPanel filterPanel = createFilterPanel(table, sorter);
                            sectorsPanel.add(filterPanel, BorderLayout.NORTH);
                            JScrollPane scrollPane = new JScrollPane(table);
                            sectorsPanel.add(scrollPane, BorderLayout.CENTER);
                            tabbedPane.addTab(sheetName, sectorsPanel);

                            // Group carrier blocks by display scheme for the mapping tables
                            Map<String, Set<String>> uniqueMappingKeys = new HashMap<>();
                            int carrierBlockColIndex = findColumnIndex(table.getModel(), "Carrier Channel Block");
                            int displaySchemeColIndex = findColumnIndex(table.getModel(), "Display Scheme");

                            if (carrierBlockColIndex != -1 && displaySchemeColIndex != -1) {
                                for (int i = 0; i < table.getModel().getRowCount(); i++) {
                                    String carrierBlock = (String) table.getModel().getValueAt(i, carrierBlockColIndex);
                                    String displayScheme = (String) table.getModel().getValueAt(i, displaySchemeColIndex);
                                    // A null display scheme comes from a row where that cell was
                                    // absent and is skipped; an empty carrier block is still added
                                    // as the key "".
                                    if (displayScheme != null && carrierBlock != null) {
                                        uniqueMappingKeys.computeIfAbsent(displayScheme, k -> new HashSet<>()).add(carrierBlock);
                                    }
                                }
                            }

                            // Adds the Mapping tab after Sectors, and the next line selects it as
                            // the last tab.
                            createMappingTable(uniqueMappingKeys, table);
                            tabbedPane.setSelectedIndex(tabbedPane.getTabCount() - 1);
                        }
                    }
                    sheetInputStream.close();
                }
            } catch (IOException | SAXException | OpenXML4JException | NotOfficeXmlFileException ex) {
                JOptionPane.showMessageDialog(this, "Error reading the Excel file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            } finally {
                // Closes the reopened package on both success and error paths.
                if (newPkg != null) {
                    try {
                        newPkg.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds one labeled text field per table column. Any change in any field rebuilds the whole
     * filter: each non-empty field becomes a case-insensitive regex on its own column and all of
     * them are ANDed, so "n66" under one column and "2" under another keep only rows matching
     * both. With every field empty the filter is removed. A regex filter matches anywhere in the
     * cell text, not only the whole value.
     */
    private JPanel createFilterPanel(JTable table, TableRowSorter<TableModel> sorter) {
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new GridLayout(1, table.getColumnCount(), 5, 5));
        // Shared by every field's listener and cleared on each update, so it always reflects the
        // current text of all fields together.
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        // Filled as the fields are created; listeners only read it once the user types, by which
        // point every slot is set.
        JTextField[] filterFields = new JTextField[table.getColumnCount()];
        for (int i = 0; i < table.getColumnCount(); i++) {
            JTextField filterField = new JTextField();
            final int colIndex = i;
            filterField.getDocument().addDocumentListener(new DocumentListener() {
                private void updateFilter() {
                    filters.clear();
                    for (int j = 0; j < table.getColumnCount(); j++) {
                        String text = filterFields[j].getText();
                        if (text != null && text.length() > 0) {
                            filters.add(RowFilter.regexFilter("(?i)" + text, j));
                        }
                    }
                    if (filters.isEmpty()) {
                        sorter.setRowFilter(null);
                    } else {
                        sorter.setRowFilter(RowFilter.andFilter(filters));
                    }
                }
                @Override public void insertUpdate(DocumentEvent e) { updateFilter(); }
                @Override public void removeUpdate(DocumentEvent e) { updateFilter(); }
                @Override public void changedUpdate(DocumentEvent e) { updateFilter(); }
            });
            filterFields[i] = filterField;
            JPanel colPanel = new JPanel(new BorderLayout());
            colPanel.add(new JLabel(table.getColumnName(i)), BorderLayout.NORTH);
            colPanel.add(filterField, BorderLayout.CENTER);
            filterPanel.add(colPanel);
        }
        return filterPanel;
    }

    /**
     * Builds the Mapping tab: one titled group per display scheme, each a two-column table listing
     * that scheme's carrier blocks with an editable Mapped Carrier cell. Submit reads every group
     * back into a "scheme_block" → carrier map and hands it to applyMapping together with the
     * Sectors table. Group order follows HashMap iteration and is not sorted.
     */
    private void createMappingTable(Map<String, Set<String>> groupedByDisplayScheme, JTable sectorsTable) {
        JPanel mappingPanel = new JPanel();
        mappingPanel.setLayout(new BoxLayout(mappingPanel, BoxLayout.Y_AXIS));
        Map<String, JTable> mappingTables = new HashMap<>();

        for (Map.Entry<String, Set<String>> entry : groupedByDisplayScheme.entrySet()) {
            String displayScheme = entry.getKey();
            List<String> carrierBlocks = new ArrayList<>(entry.getValue());

            String[] columnNames = {"Carrier Channel Block", "Mapped Carrier"};
            // Only the Mapped Carrier column can be edited; the block names are the fixed keys of
            // the mapping.
            DefaultTableModel customModel = new DefaultTableModel(columnNames, 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return column == 1;
                }
            };

            // Carrier choices come from the built-in table, so any chosen carrier has an entry in
            // HARDCODED_CELL_ASSIGNMENTS; set order is unspecified, so the combo order is too.
            Set<String> uniqueCarriers = new HashSet<>();
            for (Object[] row : HardcodedData.DATA) {
                uniqueCarriers.add((String) row[0]);
            }

            Vector<String> allCarrierOptions = new Vector<>(uniqueCarriers);

            // Each row starts with an empty mapping, which Submit skips.
            for (String block : carrierBlocks) {
                customModel.addRow(new Object[]{block, ""});
            }

            JTable mappingTable = new JTable(customModel);
            mappingTable.setRowHeight(30);
            mappingTables.put(displayScheme, mappingTable);

            // Each edit builds a new combo holding only carriers whose name starts with the first
            // three characters of the row's block, e.g. block "n66_AWS" gives prefix "n66" and the
            // choices n66_1C, n66_2C and n66_3C. A block shorter than three characters keeps the
            // empty prefix, which every option matches.
            mappingTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox<String>()) {
                private JComboBox<String> comboBox;

                @Override
                public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                    // Get the first three letters of the Carrier Channel Block from column 0
                    String carrierBlockValue = (String) table.getValueAt(row, 0);
                    String prefix = "";
                    if (carrierBlockValue != null && carrierBlockValue.length() >= 3) {
                        prefix = carrierBlockValue.substring(0, 3);
                    }

                    // Filter carrier options based on the prefix
                    Vector<String> filteredOptions = new Vector<>();
                    for (String option : allCarrierOptions) {
                        if (option.startsWith(prefix)) {
                            filteredOptions.add(option);
                        }
                    }

                    // The field keeps the latest combo, so getCellEditorValue reads the box now on
                    // screen.
                    comboBox = new JComboBox<>(filteredOptions);
                    // Preselects the current mapping; an empty or unlisted value leaves the box's
                    // selection as set when it was created.
                    comboBox.setSelectedItem(value);
                    // Choosing an item ends editing at once, which commits the choice to the model
                    // through getCellEditorValue.
                    comboBox.addActionListener(e -> table.getCellEditor().stopCellEditing());
                    return comboBox;
                }

                @Override
                public Object getCellEditorValue() {
                    return comboBox.getSelectedItem();
                }
            });
            // Null restores the table's default editor; column 0 still stays read-only through
            // isCellEditable.
            mappingTable.getColumnModel().getColumn(0).setCellEditor(null);

            JPanel groupPanel = new JPanel(new BorderLayout());
            // The border title is the display scheme, and Submit reads it back from this border,
            // so the title is the first half of every mapping key.
            groupPanel.setBorder(BorderFactory.createTitledBorder(displayScheme));
            groupPanel.add(new JScrollPane(mappingTable), BorderLayout.CENTER);
            mappingPanel.add(groupPanel);
        }

        JPanel buttonPanel = new JPanel();
        JButton submitButton = new JButton("Submit");
        // Walks the groups in panel order, takes each group's table from its scroll pane and
        // records only non-empty choices under "scheme_block"; e.g. scheme "S1", block "n66_AWS"
        // mapped to n66_1C gives "S1_n66_AWS" → "n66_1C". The key is joined with "_" exactly as
        // applyMapping builds it, and each press recomputes the whole Sectors model.
        submitButton.addActionListener(e -> {
            Map<String, String> finalMapping = new HashMap<>();
            for (Component comp : mappingPanel.getComponents()) {
                if (comp instanceof JPanel) {
                    JPanel group = (JPanel) comp;
                    JTable currentMappingTable = null;
                    for (Component subComp : group.getComponents()) {
                        if (subComp instanceof JScrollPane) {
                            currentMappingTable = (JTable) ((JScrollPane) subComp).getViewport().getView();
                            break;
                        }
                    }
                    if (currentMappingTable != null) {
                        TableModel model = currentMappingTable.getModel();
                        String scheme = ((TitledBorder) group.getBorder()).getTitle();

                        for (int i = 0; i < model.getRowCount(); i++) {
                            String carrierBlock = (String) model.getValueAt(i, 0);
                            String mappedCarrier = (String) model.getValueAt(i, 1);
                            if (mappedCarrier != null && !mappedCarrier.isEmpty()) {
                                finalMapping.put(scheme + "_" + carrierBlock, mappedCarrier);
                            }
                        }
                    }
                }
            }
            applyMapping(finalMapping, sectorsTable);
        });

        buttonPanel.add(submitButton);

        JPanel wrapperPanel = new JPanel(new BorderLayout());
        wrapperPanel.add(new JScrollPane(mappingPanel), BorderLayout.CENTER);
        wrapperPanel.add(buttonPanel, BorderLayout.SOUTH);

        tabbedPane.addTab("Mapping", wrapperPanel);
    }

    /**
     * Fills the derived columns of every Sectors row in place, then marks duplicates. Pass one
     * computes, for each row with a mapped carrier and a known assignment, the local cell ID, NR
     * cell ID, hex and decimal global ID and name, blanking those columns when a step fails. Pass
     * two compares decimal IDs and names across rows. The Duplicate Data tab is rebuilt when any
     * repeat is found; otherwise an info dialog appears and Sectors is selected.
     */
    private void applyMapping(Map<String, String> mapping, JTable sectorsTable) {
        DefaultTableModel sectorsModel = (DefaultTableModel) sectorsTable.getModel();

        // The old Duplicate Data tab is removed first so a press that finds no repeats does not
        // leave stale rows on screen.
        int duplicateTabIndex = tabbedPane.indexOfTab("Duplicate Data");
        if (duplicateTabIndex != -1) {
            tabbedPane.remove(duplicateTabIndex);
        }

        int siteIdColIndex = findColumnIndex(sectorsModel, "Site ID");
        int sectorIdColIndex = findColumnIndex(sectorsModel, "Sector ID");
        int displaySchemeColIndex = findColumnIndex(sectorsModel, "Display Scheme");
        int carrierBlockColIndex = findColumnIndex(sectorsModel, "Carrier Channel Block");
        int mappedCarrierColIndex = findColumnIndex(sectorsModel, "Mapped Carrier");
        int cellAssignmentColIndex = findColumnIndex(sectorsModel, "Cell Assignment");
        int gNodeBIdColIndex = findColumnIndex(sectorsModel, "Custom: gNodeB_Id");
        int gNodeBSiteNumberColIndex = findColumnIndex(sectorsModel, "Custom: gNodeB_Site_Number");
        int localCellIdColIndex = findColumnIndex(sectorsModel, "Custom: Local_Cell_Id");
        int nrCellIdColIndex = findColumnIndex(sectorsModel, "Custom: NR_Cell_Id");
        int nrCellHexColIndex = findColumnIndex(sectorsModel, "Custom: NRCGI HEX");
        int nrCgiDecimalColIndex = findColumnIndex(sectorsModel, "Custom: NR_Cell_Global_Id");
        int nrCellNameColIndex = findColumnIndex(sectorsModel, "Custom: NR_Cell_Name");
        int sectorColIndex = findColumnIndex(sectorsModel, "Sector");
        int duplicateCgiColIndex = findColumnIndex(sectorsModel, "Duplicate NRCGI");
        int duplicateNameColIndex = findColumnIndex(sectorsModel, "Duplicate NR Cell Name");

        // The model from StreamingSheetHandler already has all these headers, so these branches
        // only add columns to a model that lacks them; each new column is appended last and its
        // index taken from the new count.
        if (mappedCarrierColIndex == -1) {
            sectorsModel.addColumn("Mapped Carrier");
            mappedCarrierColIndex = sectorsModel.getColumnCount() - 1;
        }
        if (cellAssignmentColIndex == -1) {
            sectorsModel.addColumn("Cell Assignment");
            cellAssignmentColIndex = sectorsModel.getColumnCount() - 1;
        }
        if (localCellIdColIndex == -1) {
            sectorsModel.addColumn("Custom: Local_Cell_Id");
            localCellIdColIndex = sectorsModel.getColumnCount() - 1;
        }
        if (nrCellIdColIndex == -1) {
            sectorsModel.addColumn("Custom: NR_Cell_Id");
            nrCellIdColIndex = sectorsModel.getColumnCount() - 1;
        }
        if (nrCellHexColIndex == -1) {
            sectorsModel.addColumn("Custom: NRCGI HEX");
            nrCellHexColIndex = sectorsModel.getColumnCount() - 1;
        }
        if (nrCgiDecimalColIndex == -1) {
            sectorsModel.addColumn("Custom: NR_Cell_Global_Id");
            nrCgiDecimalColIndex = sectorsModel.getColumnCount() - 1;
        }
        if (nrCellNameColIndex == -1) {
            sectorsModel.addColumn("Custom: NR_Cell_Name");
            nrCellNameColIndex = sectorsModel.getColumnCount() - 1;
        }
        if (sectorColIndex == -1) {
            sectorsModel.addColumn("Sector");
            sectorColIndex = sectorsModel.getColumnCount() - 1;
        }
        if (duplicateCgiColIndex == -1) {
            sectorsModel.addColumn("Duplicate NRCGI");
            duplicateCgiColIndex = sectorsModel.getColumnCount() - 1;
        }
        if (duplicateNameColIndex == -1) {
            sectorsModel.addColumn("Duplicate NR Cell Name");
            duplicateNameColIndex = sectorsModel.getColumnCount() - 1;
        }

        // Decimal global ID → model rows holding it, and name → rows; filled only for rows whose
        // calculation succeeds, so blanked rows never count as duplicates of one another.
        Map<String, List<Integer>> cgiIndices = new HashMap<>();
        Map<String, List<Integer>> nameIndices = new HashMap<>();

        // Rows are computed only when these columns exist; otherwise both maps stay empty and pass
        // two marks every row "No".
        if (carrierBlockColIndex != -1 && sectorIdColIndex != -1 &&
                gNodeBIdColIndex != -1 && gNodeBSiteNumberColIndex != -1 &&
                displaySchemeColIndex != -1) {
            for (int i = 0; i < sectorsModel.getRowCount(); i++) {
                String siteId = (String) sectorsModel.getValueAt(i, siteIdColIndex);
                String sectorId = (String) sectorsModel.getValueAt(i, sectorIdColIndex);
                String carrierBlock = (String) sectorsModel.getValueAt(i, carrierBlockColIndex);
                String displayScheme = (String) sectorsModel.getValueAt(i, displaySchemeColIndex);
                String gNodeBIdStr = (String) sectorsModel.getValueAt(i, gNodeBIdColIndex);
                String gNodeBSiteNumberStr = (String) sectorsModel.getValueAt(i, gNodeBSiteNumberColIndex);
                // Same "scheme_block" key Submit builds; a block with no chosen carrier gets null
                // and its row is cleared.
                String mappingKey = displayScheme + "_" + carrierBlock;
                String mappedCarrier = mapping.get(mappingKey);

                if (mappedCarrier != null) {
                    sectorsModel.setValueAt(mappedCarrier, i, mappedCarrierColIndex);

                    // The last character of the Sector ID selects one of the carrier's six
                    // sectors, e.g. "n66_AWS_3" gives "3"; an ID ending in any other character
                    // finds no assignment and the row is blanked.
                    String sectorForAssignment = (sectorId != null && sectorId.length() > 0) ? sectorId.substring(sectorId.length() - 1) : null;
                    Map<String, String> carrierAssignments = HARDCODED_CELL_ASSIGNMENTS.get(mappedCarrier);
                    String cellAssignment = (carrierAssignments != null) ? carrierAssignments.get(sectorForAssignment) : null;

                    if (cellAssignment != null) {
                        sectorsModel.setValueAt(cellAssignment, i, cellAssignmentColIndex);

                        String siteNumberText = (gNodeBSiteNumberColIndex != -1) ? gNodeBSiteNumberStr : "0";
                        try {
                            // Both parses throw NumberFormatException on an empty string, as when
                            // the site was missing from the Sites sheet, and the catch below then
                            // blanks the row.
                            int gNodeBSiteNumber = Integer.parseInt(siteNumberText);
                            int cellAssignmentInt = Integer.parseInt(cellAssignment);

                            // Local_Cell_Id: (gNodeB_Site_Number - 1) * 21 + cell assignment
                            int localCellId = (gNodeBSiteNumber - 1) * 21 + cellAssignmentInt;
                            // For site number 2 and assignment 9 this gives (2 − 1) × 21 + 9 = 30;
                            // site number 1 uses the assignment alone.
                            sectorsModel.setValueAt(localCellId, i, localCellIdColIndex);

                            long gNodeBId = Long.parseLong(gNodeBIdStr);
                            // The gNodeB ID is left-padded to 24 binary digits and the local cell
                            // ID to 12 and the two are joined, which equals gNodeBId × 4096 +
                            // localCellId while each fits its width; gNodeBId 1000 with local ID
                            // 30 gives 4096030.
                            String gNodeBId_bin = String.format("%24s", Long.toBinaryString(gNodeBId)).replace(' ', '0');
                            String localCellId_bin = String.format("%12s", Integer.toBinaryString(localCellId)).replace(' ', '0');
                            String nrCellId_bin = gNodeBId_bin + localCellId_bin;
                            long nrCellId = Long.parseLong(nrCellId_bin, 2);
                            sectorsModel.setValueAt(nrCellId, i, nrCellIdColIndex);

                            // The NR cell ID is written as nine upper-case hex digits after the
                            // fixed seven-digit prefix, 16 hex digits in all; 4096030 becomes
                            // "0003E801E". With a leading digit of 1 the whole value fits a signed
                            // long, so the next parseLong succeeds while the ID fits nine digits.
                            String nrCellHex = "1333040" + String.format("%09X", nrCellId);
                            sectorsModel.setValueAt(nrCellHex, i, nrCellHexColIndex);

                            // The decimal global ID is kept as a String, which pass two compares
                            // and which export writes as text.
                            String nrCgiDecimal = Long.toUnsignedString(Long.parseLong(nrCellHex, 16));
                            sectorsModel.setValueAt(nrCgiDecimal, i, nrCgiDecimalColIndex);

                            // Names join Site ID, the one-character Sector column and the carrier
                            // block, except that carrier n66_1C uses the fixed suffix "n66_AWS4"
                            // instead of the block; e.g. site "ABC", sector "2", block "n71" give
                            // "ABC_2_n71".
                            String nrCellName = "";
                            String sectorValue = (String) sectorsModel.getValueAt(i, sectorColIndex);
                            if (mappedCarrier.equals("n66_1C")) {
                                nrCellName = siteId + "_" + sectorValue + "_" + "n66_AWS4";
                            } else {
                                nrCellName = siteId + "_" + sectorValue + "_" + carrierBlock;
                            }
                            sectorsModel.setValueAt(nrCellName, i, nrCellNameColIndex);

                            // Rows sharing a decimal ID or a name collect under one key; a list
                            // longer than one means duplicates.
                            if (cgiIndices.containsKey(nrCgiDecimal)) {
                                cgiIndices.get(nrCgiDecimal).add(i);
                            } else {
                                List<Integer> indices = new ArrayList<>();
                                indices.add(i);
                                cgiIndices.put(nrCgiDecimal, indices);
                            }

                            if (nameIndices.containsKey(nrCellName)) {
                                nameIndices.get(nrCellName).add(i);
                            } else {
                                List<Integer> indices = new ArrayList<>();
                                indices.add(i);
                                nameIndices.put(nrCellName, indices);
                            }

                        } catch (NumberFormatException ex) {
                            // A parse failure blanks the computed columns but keeps Mapped
                            // Carrier, so the chosen mapping stays visible.
                            sectorsModel.setValueAt("", i, cellAssignmentColIndex);
                            sectorsModel.setValueAt("", i, localCellIdColIndex);
                            sectorsModel.setValueAt("", i, nrCellIdColIndex);
                            sectorsModel.setValueAt("", i, nrCellHexColIndex);
                            sectorsModel.setValueAt("", i, nrCgiDecimalColIndex);
                            sectorsModel.setValueAt("", i, nrCellNameColIndex);
                            sectorsModel.setValueAt("", i, duplicateCgiColIndex);
                            sectorsModel.setValueAt("", i, duplicateNameColIndex);
                        }
                    } else {
                        // No assignment exists for this carrier and sector key, so the derived
                        // columns are blanked while Mapped Carrier stays set.
                        sectorsModel.setValueAt("", i, cellAssignmentColIndex);
                        sectorsModel.setValueAt("", i, localCellIdColIndex);
                        sectorsModel.setValueAt("", i, nrCellIdColIndex);
                        sectorsModel.setValueAt("", i, nrCellHexColIndex);
                        sectorsModel.setValueAt("", i, nrCgiDecimalColIndex);
                        sectorsModel.setValueAt("", i, nrCellNameColIndex);
                        sectorsModel.setValueAt("", i, duplicateCgiColIndex);
                        sectorsModel.setValueAt("", i, duplicateNameColIndex);
                    }
                } else {
                    // Unmapped rows are cleared entirely, including Mapped Carrier and Sector, so
                    // a mapping removed on a later Submit leaves no old values behind.
                    sectorsModel.setValueAt("", i, mappedCarrierColIndex);
                    sectorsModel.setValueAt("", i, cellAssignmentColIndex);
                    sectorsModel.setValueAt("", i, localCellIdColIndex);
                    sectorsModel.setValueAt("", i, nrCellIdColIndex);
                    sectorsModel.setValueAt("", i, nrCellHexColIndex);
                    sectorsModel.setValueAt("", i, nrCgiDecimalColIndex);
                    sectorsModel.setValueAt("", i, nrCellNameColIndex);
                    sectorsModel.setValueAt("", i, sectorColIndex);
                    sectorsModel.setValueAt("", i, duplicateCgiColIndex);
                    sectorsModel.setValueAt("", i, duplicateNameColIndex);
                }
            }
        }

        // For each row a duplicate column gets the names of the other rows sharing its value,
        // joined with ", ", or "No". E.g. rows 0 and 3 with the same decimal ID: row 0 lists row
        // 3's name and row 3 lists row 0's. A blanked row looks up "" and, since blanks are never
        // recorded, gets "No".
        boolean hasDuplicates = false;
        for (int i = 0; i < sectorsModel.getRowCount(); i++) {
            String nrCgiValue = (String) sectorsModel.getValueAt(i, nrCgiDecimalColIndex);
            String nrNameValue = (String) sectorsModel.getValueAt(i, nrCellNameColIndex);

            List<Integer> cgiList = cgiIndices.get(nrCgiValue);
            if (cgiList != null && cgiList.size() > 1) {
                hasDuplicates = true;
                List<String> duplicateNames = new ArrayList<>();
                for (int index : cgiList) {
                    if (index != i) {
                        duplicateNames.add((String) sectorsModel.getValueAt(index, nrCellNameColIndex));
                    }
                }
                sectorsModel.setValueAt(String.join(", ", duplicateNames), i, duplicateCgiColIndex);
            } else {
                sectorsModel.setValueAt("No", i, duplicateCgiColIndex);
            }

            // Name duplicates list the other rows' names, which equal this row's own name by
            // definition of the match.
            List<Integer> nameList = nameIndices.get(nrNameValue);
            if (nameList != null && nameList.size() > 1) {
                hasDuplicates = true;
                List<String> duplicateNames = new ArrayList<>();
                for (int index : nameList) {
                    if (index != i) {
                        duplicateNames.add((String) sectorsModel.getValueAt(index, nrCellNameColIndex));
                    }
                }
                sectorsModel.setValueAt(String.join(", ", duplicateNames), i, duplicateNameColIndex);
            } else {
                sectorsModel.setValueAt("No", i, duplicateNameColIndex);
            }
        }

        if (hasDuplicates) {
            // createDuplicateTab adds and selects the tab; the loop below selects it again by
            // title.
            createDuplicateTab(sectorsModel, duplicateCgiColIndex, duplicateNameColIndex);
            for (int tabIndex = 0; tabIndex < tabbedPane.getTabCount(); tabIndex++) {
                if ("Duplicate Data".equals(tabbedPane.getTitleAt(tabIndex))) {
                    tabbedPane.setSelectedIndex(tabIndex);
                    break;
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "No duplicate entries found.", "Info", JOptionPane.INFORMATION_MESSAGE);
            for (int tabIndex = 0; tabIndex < tabbedPane.getTabCount(); tabIndex++) {
                if ("Sectors".equals(tabbedPane.getTitleAt(tabIndex))) {
                    tabbedPane.setSelectedIndex(tabIndex);
                    break;
                }
            }
        }
    }

    /**
     * Copies every row whose Duplicate NRCGI or Duplicate NR Cell Name is not exactly "No" into a
     * new model with the same headers and shows it as Duplicate Data. It is a separate model, so
     * edits in Sectors do not show here until a Submit rebuilds it.
     */
    private void createDuplicateTab(DefaultTableModel sectorsModel, int cgiCol, int nameCol) {
        int duplicateTabIndex = tabbedPane.indexOfTab("Duplicate Data");
        if (duplicateTabIndex != -1) {
            tabbedPane.remove(duplicateTabIndex);
        }
        DefaultTableModel duplicateModel = new DefaultTableModel();
        for (int i = 0; i < sectorsModel.getColumnCount(); i++) {
            duplicateModel.addColumn(sectorsModel.getColumnName(i));
        }
        boolean hasDuplicates = false;
        for (int i = 0; i < sectorsModel.getRowCount(); i++) {
            // Same rule as the renderer and export: any value but "No" in either column, including
            // an empty string, selects the row.
            if (!"No".equals(sectorsModel.getValueAt(i, cgiCol)) || !"No".equals(sectorsModel.getValueAt(i, nameCol))) {
                Vector<Object> rowData = new Vector<>();
                for (int j = 0; j < sectorsModel.getColumnCount(); j++) {
                    rowData.add(sectorsModel.getValueAt(i, j));
                }
                duplicateModel.addRow(rowData);
                hasDuplicates = true;
            }
        }
        // No tab is added when nothing qualifies, so one removed above stays gone.
        if (hasDuplicates) {
            JTable duplicateTable = new JTable(duplicateModel);
            // Apply custom renderer for duplicate table
            DuplicateHighlightRenderer renderer = new DuplicateHighlightRenderer(duplicateTable);
            for (int i = 0; i < duplicateTable.getColumnCount(); i++) {
                duplicateTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
            }
            JScrollPane scrollPane = new JScrollPane(duplicateTable);
            tabbedPane.addTab("Duplicate Data", scrollPane);
            tabbedPane.setSelectedComponent(scrollPane);
        }
    }

    /**
     * Clears every tab and rebuilds only the built-in table as tab 0, the same view
     * loadHardcodedDataTab creates.
     */
    private void displayHardcodedData() {
        tabbedPane.removeAll();
        DefaultTableModel model = new DefaultTableModel(HardcodedData.DATA, HardcodedData.COLUMN_NAMES);
        JTable table = new JTable(model);
        JScrollPane scrollPane = new JScrollPane(table);
        tabbedPane.addTab("Cell Assignment Calc", scrollPane);
    }

    /**
     * Turns a cell reference into a zero-based column index by dropping digits and reading the
     * letters in base 26 with A = 1: "C5" gives 3 − 1 = 2, and "AB12" gives 1 × 26 + 2 = 28, so
     * 27. Only upper-case letters map correctly.
     */
    private static int getColumnIndexFromRef(String ref) {
        String columnLetters = ref.replaceAll("\\d", "");
        int index = 0;
        for (int i = 0; i < columnLetters.length(); i++) {
            index = index * 26 + (columnLetters.charAt(i) - 'A' + 1);
        }
        return index - 1;
    }

    /**
     * Returns the first model column whose header equals the name exactly, or -1 when there is
     * none.
     */
    private int findColumnIndex(TableModel model, String columnName) {
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (columnName.equals(model.getColumnName(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * SAX handler over one sheet that uses the first row to locate the Site ID, gNodeB ID and
     * gNodeB site number columns, then stores one sitesData entry per later row. A row is stored
     * only when all three cells are present, and a repeated Site ID overwrites the earlier entry.
     * If a header is missing its index stays -1, no cell matches it, and no row is stored.
     */
    private static class SitesDataHandler extends DefaultHandler {
        private SharedStringsTable sst;
        private Map<String, String[]> sitesData;
        /**
         * Collects text between a cell's start and end, since characters may arrive in several
         * chunks; it is reset at each cell start.
         */
        private StringBuilder cellValue;
        private String cellType;
        private int siteIdIndex = -1;
        private int gNodeBIdIndex = -1;
        private int gNodeBSiteNumberIndex = -1;
        /**
         * Per-row values, reset to null at every row end so a cell absent from one row cannot
         * carry over from the row before.
         */
        private String currentSiteId = null;
        private String gNodeBId = null;
        private String gNodeBSiteNumber = null;
        private int currentCellIndex = -1;
        private boolean isFirstRow = true;

        public SitesDataHandler(SharedStringsTable sst, Map<String, String[]> sitesData) {
            this.sst = sst;
            this.sitesData = sitesData;
            this.cellValue = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (qName.equals("c")) {
                String cellRef = attributes.getValue("r");
                currentCellIndex = getColumnIndexFromRef(cellRef);
                cellType = attributes.getValue("t");
                cellValue.setLength(0);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equals("c")) {
                String value = getCellValue();
                if (isFirstRow) {
                    if ("Site ID".equals(value)) siteIdIndex = currentCellIndex;
                    else if ("Custom: gNodeB_Id".equals(value)) gNodeBIdIndex = currentCellIndex;
                    else if ("Custom: gNodeB_Site_Number".equals(value)) gNodeBSiteNumberIndex = currentCellIndex;
                } else {
                    if (currentCellIndex == siteIdIndex) {
                        currentSiteId = value;
                    } else if (currentCellIndex == gNodeBIdIndex) {
                        gNodeBId = value;
                    } else if (currentCellIndex == gNodeBSiteNumberIndex) {
                        gNodeBSiteNumber = value;
                    }
                }
            } else if (qName.equals("row")) {
                if (isFirstRow) {
                    isFirstRow = false;
                } else {
                    if (currentSiteId != null && gNodeBId != null && gNodeBSiteNumber != null) {
                        sitesData.put(currentSiteId, new String[]{gNodeBId, gNodeBSiteNumber});
                    }
                }
                currentSiteId = null;
                gNodeBId = null;
                gNodeBSiteNumber = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            cellValue.append(ch, start, length);
        }

        /**
         * Type "s" means the collected text is an index into the shared-strings table; every other
         * type, including numeric cells without a type, returns the collected text as it is.
         */
        private String getCellValue() {
            String value = "";
            if (cellType != null && cellType.equals("s")) {
                int idx = Integer.parseInt(cellValue.toString());
                value = sst.getItemAt(idx).getString();
            } else if (cellType != null && cellType.equals("str")) {
                value = cellValue.toString();
            } else {
                value = cellValue.toString();
            }
            return value;
        }

        private static int getColumnIndexFromRef(String ref) {
            String columnLetters = ref.replaceAll("\\d", "");
            int index = 0;
            for (int i = 0; i < columnLetters.length(); i++) {
                index = index * 26 + (columnLetters.charAt(i) - 'A' + 1);
            }
            return index - 1;
        }
    }

    /**
     * Builds a table model whose headers are the first row's cell values and whose rows hold later
     * rows' values in document order; cells are not placed by their column reference, so a cell
     * absent from the XML shifts the values after it one column left.
     */
    private static class GenericSheetHandler extends DefaultHandler {
        private SharedStringsTable sst;
        private DefaultTableModel tableModel;
        private boolean isFirstRow = true;
        private StringBuilder cellValue;
        private String cellType;
        private List<String> rowData;
        private int currentCellIndex = -1;

        public GenericSheetHandler(SharedStringsTable sst) {
            this.rowData = new ArrayList<>();
            this.cellValue = new StringBuilder();
        }

        public DefaultTableModel getTableModel() {
            return tableModel;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (qName.equals("c")) {
                String cellRef = attributes.getValue("r");
                currentCellIndex = NRCGI_Generator.getColumnIndexFromRef(cellRef);
                cellType = attributes.getValue("t");
                cellValue.setLength(0);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equals("c")) {
                String value = getCellValue();
                rowData.add(value);
            } else if (qName.equals("row")) {
                if (isFirstRow) {
                    String[] columnNames = rowData.toArray(new String[0]);
                    tableModel = new DefaultTableModel(columnNames, 0);
                    isFirstRow = false;
                } else {
                    tableModel.addRow(rowData.toArray());
                }
                rowData.clear();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            cellValue.append(ch, start, length);
        }

        private String getCellValue() {
            String value = "";
            if (cellType != null && cellType.equals("s")) {
                int idx = Integer.parseInt(cellValue.toString());
                value = sst.getItemAt(idx).getString();
            } else if (cellType != null && cellType.equals("str")) {
                value = cellValue.toString();
            } else {
                value = cellValue.toString();
            }
            return value;
        }
    }

    /**
     * SAX handler for the Sectors sheet that outputs a fixed 16-column model rather than the
     * sheet's own columns. The header row only locates Site ID, Sector ID and Display Scheme; each
     * later row becomes one model row with gNodeB fields joined in from sitesData, a carrier block
     * and sector taken from the Sector ID, and empty strings in every column applyMapping fills
     * later.
     */
    private static class StreamingSheetHandler extends DefaultHandler {
        private SharedStringsTable sst;
        private Map<String, String[]> sitesData;
        private DefaultTableModel tableModel;
        private boolean isFirstRow = true;
        private StringBuilder cellValue;
        private String cellType;
        private int siteIdColIndex = -1;
        private int sectorIdColIndex = -1;
        private int displaySchemeColIndex = -1;
        /**
         * Column index → value for the current row, cleared at each row end; a cell absent from
         * the XML has no entry, so its lookup gives null.
         */
        private Map<Integer, String> cellIndexToValue = new HashMap<>();
        private int currentCellIndex = -1;
        /**
         * Order must match the Object[] built for each row below; applyMapping, the renderer and
         * export find these columns by name.
         */
        private final String[] targetColumns = {
                "Site ID", "Sector ID", "Custom: gNodeB_Id", "Custom: gNodeB_Site_Number",
                "Carrier Channel Block", "Mapped Carrier", "Cell Assignment", "Custom: Local_Cell_Id",
                "Custom: NR_Cell_Id", "Custom: NRCGI HEX", "Custom: NR_Cell_Global_Id",
                "Custom: NR_Cell_Name", "Sector", "Display Scheme",
                "Duplicate NRCGI", "Duplicate NR Cell Name"
        };

        public StreamingSheetHandler(SharedStringsTable sst, Map<String, String[]> sitesData) {
            this.sst = sst;
            this.sitesData = sitesData;
            this.cellValue = new StringBuilder();
        }

        public DefaultTableModel getTableModel() {
            return tableModel;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (qName.equals("c")) {
                String cellRef = attributes.getValue("r");
                currentCellIndex = getColumnIndexFromRef(cellRef);
                cellType = attributes.getValue("t");
                cellValue.setLength(0);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equals("c")) {
                String value = getCellValue();
                cellIndexToValue.put(currentCellIndex, value);
                if (isFirstRow) {
                    if ("Site ID".equals(value)) siteIdColIndex = currentCellIndex;
                    else if ("Sector ID".equals(value)) sectorIdColIndex = currentCellIndex;
                    else if ("Display Scheme".equals(value)) displaySchemeColIndex = currentCellIndex;
                }
            } else if (qName.equals("row")) {
                if (isFirstRow) {
                    tableModel = new DefaultTableModel(targetColumns, 0);
                    isFirstRow = false;
                } else {
                    String siteId = (siteIdColIndex != -1) ? cellIndexToValue.get(siteIdColIndex) : null;
                    String sectorId = (sectorIdColIndex != -1) ? cellIndexToValue.get(sectorIdColIndex) : null;
                    String displayScheme = (displaySchemeColIndex != -1) ? cellIndexToValue.get(displaySchemeColIndex) : null;

                    String gNodeBId = "";
                    String gNodeBSiteNumber = "";
                    String carrierChannelBlock = "";
                    String sector = "";

                    // Sites not in sitesData keep empty gNodeB fields, which later make
                    // applyMapping's number parsing fail and blank the row; a null Site ID never
                    // matches, as SitesDataHandler stores no null key.
                    if (sitesData.containsKey(siteId)) {
                        String[] sitesInfo = sitesData.get(siteId);
                        gNodeBId = sitesInfo[0];
                        gNodeBSiteNumber = sitesInfo[1];
                    }

                    // The carrier block is the Sector ID with every "_DL" removed and the last two
                    // characters dropped, e.g. "n66_AWS_DL_2" → "n66_AWS_2" → "n66_AWS"; IDs of
                    // two characters or fewer after removal give an empty block.
                    String modifiedSectorId = sectorId;
                    if (modifiedSectorId != null) {
                        modifiedSectorId = modifiedSectorId.replace("_DL", "");
                        if (modifiedSectorId.length() > 2) {
                            carrierChannelBlock = modifiedSectorId.substring(0, modifiedSectorId.length() - 2);
                        }
                    }

                    // Sector is the last character of the original Sector ID, the same character
                    // applyMapping uses as the assignment key.
                    if (sectorId != null && sectorId.length() > 0) {
                        sector = sectorId.substring(sectorId.length() - 1);
                    }

                    Object[] rowData = {
                            siteId, sectorId, gNodeBId, gNodeBSiteNumber,
                            carrierChannelBlock, "", "", "", "", "", "", "",
                            sector, displayScheme, "", ""
                    };
                    tableModel.addRow(rowData);
                }
                cellIndexToValue.clear();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            cellValue.append(ch, start, length);
        }

        private String getCellValue() {
            String value = "";
            if (cellType != null && cellType.equals("s")) {
                int idx = Integer.parseInt(cellValue.toString());
                value = sst.getItemAt(idx).getString();
            } else if (cellType != null && cellType.equals("str")) {
                value = cellValue.toString();
            } else {
                value = cellValue.toString();
            }
            return value;
        }

        private static int getColumnIndexFromRef(String ref) {
            String columnLetters = ref.replaceAll("\\d", "");
            int index = 0;
            for (int i = 0; i < columnLetters.length(); i++) {
                index = index * 26 + (columnLetters.charAt(i) - 'A' + 1);
            }
            return index - 1;
        }
    }

    /**
     * Colors a whole row by its two duplicate columns, so one instance is set on every column of a
     * table. The columns are found by header name on each call, and the values are read from the
     * model row.
     */
    private static class DuplicateHighlightRenderer extends DefaultTableCellRenderer {
        private final JTable table;
        private final Color duplicateColor = new Color(255, 102, 102); // Red color for highlighting

        public DuplicateHighlightRenderer(JTable table) {
            this.table = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Convert the view row index to the model row index to account for sorting
            int modelRow = table.convertRowIndexToModel(row);

            // Both cells are cast to String, which holds because every writer stores text there.
            // The empty strings a freshly loaded sheet holds are not "No", so rows show
            // highlighted until a Submit fills these columns.
            String duplicateCgi = (String) table.getModel().getValueAt(modelRow, findColumnIndex(table.getModel(), "Duplicate NRCGI"));
            String duplicateName = (String) table.getModel().getValueAt(modelRow, findColumnIndex(table.getModel(), "Duplicate NR Cell Name"));

            // Highlight the row unless both duplicate columns contain "No"
            if (!"No".equals(duplicateCgi) || !"No".equals(duplicateName)) {
                c.setBackground(duplicateColor);
            } else {
                // The reset is needed because this single component paints every cell, and a red
                // set for one row would otherwise stay on the next.
                c.setBackground(table.getBackground());
            }

            return c;
        }

        private int findColumnIndex(TableModel model, String columnName) {
            for (int i = 0; i < model.getColumnCount(); i++) {
                if (columnName.equals(model.getColumnName(i))) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Writes the Sectors model, not the filtered or sorted view, to a new single-sheet workbook
     * named "Sectors". The header row comes from the model's column names and each model row
     * follows in order, with every cell of a duplicate row filled red. Strings stay text, numbers
     * are written as doubles and other values leave the cell empty.
     */
    private void saveExcelFile() {
        if (tabbedPane.getTabCount() == 0) {
            JOptionPane.showMessageDialog(this, "No data to export.", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        int returnValue = fileChooser.showSaveDialog(this);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            // Appends .xlsx when the chosen name lacks it, compared case-insensitively, so "out"
            // becomes "out.xlsx" and "Out.XLSX" is kept.
            if (!fileToSave.getName().toLowerCase().endsWith(".xlsx")) {
                fileToSave = new File(fileToSave.getAbsolutePath() + ".xlsx");
            }

            // Both the stream and the workbook are closed when the block ends, whether or not the
            // write ran.
            try (FileOutputStream fos = new FileOutputStream(fileToSave);
                 Workbook workbook = new XSSFWorkbook()) {

                int sectorsTabIndex = -1;
                for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                    if ("Sectors".equals(tabbedPane.getTitleAt(i))) {
                        sectorsTabIndex = i;
                        break;
                    }
                }

                if (sectorsTabIndex != -1) {
                    String sheetName = tabbedPane.getTitleAt(sectorsTabIndex);
                    Sheet sheet = workbook.createSheet(sheetName);
                    Component component = tabbedPane.getComponentAt(sectorsTabIndex);
                    JTable table = null;
                    // The Sectors tab holds a JPanel with the filter bar and a scroll pane, so the
                    // panel branch finds its table; the scroll-pane branch covers a tab whose
                    // component is the scroll pane itself.
                    if (component instanceof JScrollPane) {
                        JScrollPane scrollPane = (JScrollPane) component;
                        table = (JTable) scrollPane.getViewport().getView();
                    } else if (component instanceof JPanel) {
                        JPanel panel = (JPanel) component;
                        for (Component subComponent : panel.getComponents()) {
                            if (subComponent instanceof JScrollPane) {
                                JScrollPane scrollPane = (JScrollPane) subComponent;
                                table = (JTable) scrollPane.getViewport().getView();
                                break;
                            }
                        }
                    }

                    if (table != null) {
                        TableModel model = table.getModel();

                        // Create a cell style for red background
                        CellStyle redStyle = workbook.createCellStyle();
                        // Same red as the on-screen highlight.
                        redStyle.setFillForegroundColor(new XSSFColor(new Color(255, 102, 102), null));
                        redStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

                        // Find indices for duplicate columns
                        int cgiColIndex = -1;
                        int nameColIndex = -1;
                        for (int j = 0; j < model.getColumnCount(); j++) {
                            if ("Duplicate NRCGI".equals(model.getColumnName(j))) cgiColIndex = j;
                            if ("Duplicate NR Cell Name".equals(model.getColumnName(j))) nameColIndex = j;
                        }

                        // Write header
                        Row headerRow = sheet.createRow(0);
                        for (int j = 0; j < model.getColumnCount(); j++) {
                            Cell cell = headerRow.createCell(j);
                            cell.setCellValue(model.getColumnName(j));
                        }

                        // Write data
                        for (int j = 0; j < model.getRowCount(); j++) {
                            Row dataRow = sheet.createRow(j + 1);
                            boolean isDuplicateRow = false;

                            // Check if the row should be highlighted
                            if (cgiColIndex != -1 && !"No".equals(model.getValueAt(j, cgiColIndex))) {
                                isDuplicateRow = true;
                            }
                            if (nameColIndex != -1 && !"No".equals(model.getValueAt(j, nameColIndex))) {
                                isDuplicateRow = true;
                            }

                            for (int k = 0; k < model.getColumnCount(); k++) {
                                Cell cell = dataRow.createCell(k);
                                Object value = model.getValueAt(j, k);

                                // Apply red background style if the row is a duplicate
                                if (isDuplicateRow) {
                                    cell.setCellStyle(redStyle);
                                }

                                // Set cell value based on type
                                if (value != null) {
                                    if (value instanceof String) {
                                        cell.setCellValue((String) value);
                                    } else if (value instanceof Number) {
                                        // Local cell ID (int) and NR cell ID (long) arrive here;
                                        // the NR cell ID stays exact as a double while it is below
                                        // 2^53.
                                        cell.setCellValue(((Number) value).doubleValue());
                                    } else if (value instanceof Boolean) {
                                        cell.setCellValue((Boolean) value);
                                    }
                                }
                            }
                        }

                        // Written only after every row is built; the success dialog shows the
                        // final path including any added extension.
                        workbook.write(fos);
                        JOptionPane.showMessageDialog(this, "Data saved successfully to " + fileToSave.getAbsolutePath(), "Success", JOptionPane.INFORMATION_MESSAGE);
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "Sectors tab not found. Please open an Excel file first.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Error saving the Excel file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        // Builds the frame on the event thread, where all Swing work in this class runs.
        SwingUtilities.invokeLater(NRCGI_Generator::new);
    }
}
