package com.pelviza.xbmp.app.utils;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbmp.app.addon.XBMPAddon;
import com.pelviza.xbmp.app.models.CSVRecorder;
import com.pelviza.xbmp.app.models.ProgrammingRegistry;
import com.pelviza.xbmp.app.models.ProgrammingSession;
import com.pelviza.xbmp.app.models.ProgrammingStatus;
import com.pelviza.xbmp.app.preferences.GeneralPreferencesManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Exports programming sessions to the report file the user chooses, CSV or PDF, and the devices of a
 * cellular session to a CSV device list for Remote Manager.
 * 
 * <p>The PDF report holds the tables of the CSV report, headed by the logo of the General
 * preferences.</p>
 */
public class SessionExporter {

	// Constants.
	/**
	 * Orders the registries of a report by task index.
	 */
	public static final Comparator<ProgrammingRegistry> REGISTRY_COMPARATOR = Comparator.comparingLong(ProgrammingRegistry::getIndex);

	private static final String EXTENSION_PDF = "*.pdf"; //$NON-NLS-1$
	private static final String DRM_HEADER = "Device ID"; //$NON-NLS-1$

	private static final PDFont FONT = PDType1Font.HELVETICA;
	private static final PDFont FONT_BOLD = PDType1Font.HELVETICA_BOLD;
	private static final float FONT_SIZE = 9;
	private static final float MARGIN = 40;
	private static final float LEADING = 12;
	private static final float LOGO_HEIGHT = 50;

	// Variables.
	private static Thread exportThread;

	/**
	 * Asks for the report file and exports the session to it in the background, as PDF when the file
	 * is a PDF file and as CSV otherwise. Errors show in a dialog.
	 * 
	 * @param session The session to export.
	 * @param stage The owner of the dialogs.
	 * @param removeTempFile {@code true} to delete the session's temporary recording once exported.
	 * @param askFirst {@code true} to ask whether to save the report before choosing the file.
	 * 
	 * @return {@code true} if an export was started, {@code false} if the user declined it.
	 * 
	 * @see #waitToFinish()
	 */
	public static boolean exportSession(ProgrammingSession session, Stage stage, boolean removeTempFile, boolean askFirst) {
		if (askFirst && !XBMPAddon.openQuestion(XBMPAddon.getBundle().getString("question.save_report_title"), //$NON-NLS-1$
				XBMPAddon.getBundle().getString("question.save_report_message"))) //$NON-NLS-1$
			return false;

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XBMPAddon.getBundle().getString("report.save_title")); //$NON-NLS-1$
		FileChooser.ExtensionFilter pdfFilter = new FileChooser.ExtensionFilter(
				XBMPAddon.getBundle().getString("report.filter_pdf"), EXTENSION_PDF); //$NON-NLS-1$
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
				XBMPAddon.getBundle().getString("report.filter_csv"), CSVRecorder.EXTENSION_CSV), pdfFilter); //$NON-NLS-1$
		File chosen = fileChooser.showSaveDialog(stage);
		if (chosen == null)
			return false;
		boolean pdf = fileChooser.getSelectedExtensionFilter() == pdfFilter || chosen.getName().toLowerCase().endsWith(".pdf"); //$NON-NLS-1$
		File file = withExtension(chosen, pdf ? EXTENSION_PDF : CSVRecorder.EXTENSION_CSV);

		exportThread = new Thread(() -> {
			AppLogger.logInfo(String.format("Export session to %s.", file.getAbsolutePath()), SessionExporter.class);
			String error = pdf ? exportPDF(session, file) : CSVRecorder.exportSession(session, file);
			if (error != null)
				Platform.runLater(() -> XBMPAddon.openError(XBMPAddon.getBundle().getString("error.report_title"), //$NON-NLS-1$
						MessageFormat.format(XBMPAddon.getBundle().getString("error.report_message"), error))); //$NON-NLS-1$
			else if (removeTempFile)
				removeTempRecordingFile();
		}, "Session export"); //$NON-NLS-1$
		exportThread.start();
		return true;
	}

	/**
	 * Waits until the last export started has finished.
	 */
	public static void waitToFinish() {
		Thread thread = exportThread;
		if (thread == null)
			return;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Deletes the temporary recording of the session.
	 * 
	 * @see CSVRecorder#CSV_SESSION_FILE
	 */
	public static void removeTempRecordingFile() {
		if (CSVRecorder.CSV_SESSION_FILE.exists() && !CSVRecorder.CSV_SESSION_FILE.delete())
			AppLogger.logError("Could not delete the temporary recording file.", SessionExporter.class);
	}

	/**
	 * Asks for a file and writes to it the device list of the session for Remote Manager: the ID of
	 * every device programmed successfully, one a line.
	 * 
	 * @param session The session.
	 * @param stage The owner of the dialogs.
	 */
	public static void exportDeviceListForDrm(ProgrammingSession session, Stage stage) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XBMPAddon.getBundle().getString("drm.save_title")); //$NON-NLS-1$
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
				XBMPAddon.getBundle().getString("report.filter_csv"), CSVRecorder.EXTENSION_CSV)); //$NON-NLS-1$
		File chosen = fileChooser.showSaveDialog(stage);
		if (chosen == null)
			return;
		String error = writeDeviceList(session, withExtension(chosen, CSVRecorder.EXTENSION_CSV));
		if (error != null)
			XBMPAddon.openError(XBMPAddon.getBundle().getString("error.report_title"), //$NON-NLS-1$
					MessageFormat.format(XBMPAddon.getBundle().getString("error.report_message"), error)); //$NON-NLS-1$
	}

	/**
	 * Writes the device list of the session.
	 * 
	 * @param session The session.
	 * @param file The CSV file.
	 * 
	 * @return The error message, {@code null} on success.
	 */
	static String writeDeviceList(ProgrammingSession session, File file) {
		List<ProgrammingRegistry> registries = new ArrayList<>(session.getRegistry());
		registries.sort(REGISTRY_COMPARATOR);
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			writer.write(DRM_HEADER + "\r\n"); //$NON-NLS-1$
			for (ProgrammingRegistry registry : registries) {
				if (registry.getStatus() != ProgrammingStatus.SUCCESS)
					continue;
				String address = String.format("%32s", registry.getUniqueAddress()).replace(' ', '0'); //$NON-NLS-1$
				writer.write(String.join("-", address.substring(0, 8), address.substring(8, 16), //$NON-NLS-1$
						address.substring(16, 24), address.substring(24)) + "\r\n"); //$NON-NLS-1$
			}
			return null;
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, SessionExporter.class);
			return e.getMessage();
		}
	}

	/**
	 * Writes the PDF report of the session: the tables of its CSV report under the logo.
	 * 
	 * @param session The session.
	 * @param file The PDF file.
	 * 
	 * @return The error message, {@code null} on success.
	 */
	static String exportPDF(ProgrammingSession session, File file) {
		File csv = null;
		try (PDDocument document = new PDDocument()) {
			csv = File.createTempFile("xbmp_report", ".csv"); //$NON-NLS-1$ //$NON-NLS-2$
			String error = CSVRecorder.exportSession(session, csv);
			if (error != null)
				return error;
			PdfWriter writer = new PdfWriter(document);
			writer.logo(readLogo());
			List<String> header = null;
			List<List<String>> rows = new ArrayList<>();
			for (List<String> row : readRows(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8))) {
				if (row.size() == 1 && row.get(0).isEmpty()) {
					writer.table(header, rows);
					header = null;
					rows.clear();
				} else if (header == null)
					header = row;
				else
					rows.add(row);
			}
			writer.table(header, rows);
			writer.close();
			document.save(file);
			AppLogger.logInfo("Completed PDF report.", SessionExporter.class);
			return null;
		} catch (IOException | IllegalArgumentException e) {
			AppLogger.logError(e.getMessage(), e, SessionExporter.class);
			return e.getMessage();
		} finally {
			if (csv != null)
				csv.delete();
		}
	}

	/**
	 * Returns the bytes of the report logo: the General preferences' one, or the application's.
	 */
	private static byte[] readLogo() throws IOException {
		String logoPath = GeneralPreferencesManager.getLogoPath();
		if (logoPath != null && new File(logoPath).isFile())
			return Files.readAllBytes(new File(logoPath).toPath());
		try (InputStream logo = SessionExporter.class.getClassLoader().getResourceAsStream(ImagesBundle.PDF_LOGO)) {
			return logo == null ? null : logo.readAllBytes();
		}
	}

	/**
	 * Splits CSV text into rows of cells; quoted cells may hold commas and line breaks.
	 */
	private static List<List<String>> readRows(String text) {
		List<List<String>> rows = new ArrayList<>();
		List<String> row = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted) {
				row.add(cell.toString());
				cell.setLength(0);
			} else if (c == '\n' && !quoted) {
				row.add(cell.toString().trim());
				rows.add(row);
				row = new ArrayList<>();
				cell.setLength(0);
			} else if (c != '\r' || quoted)
				cell.append(c);
		}
		return rows;
	}

	/**
	 * Returns the file with the extension of the given filter pattern, added when it has none.
	 */
	private static File withExtension(File file, String pattern) {
		String extension = pattern.substring(1);
		return file.getName().toLowerCase().endsWith(extension) ? file : new File(file.getPath() + extension);
	}

	/**
	 * Writes lines of text on the pages of a PDF document.
	 */
	private static class PdfWriter {

		private final PDDocument document;
		private PDPageContentStream content;
		private float y;

		PdfWriter(PDDocument document) throws IOException {
			this.document = document;
			newPage();
		}

		/**
		 * Draws the logo at the top left of the first page.
		 */
		void logo(byte[] image) throws IOException {
			if (image == null)
				return;
			PDImageXObject logo = PDImageXObject.createFromByteArray(document, image, "logo"); //$NON-NLS-1$
			float width = logo.getWidth() * LOGO_HEIGHT / Math.max(1, logo.getHeight());
			content.drawImage(logo, MARGIN, y - LOGO_HEIGHT, width, LOGO_HEIGHT);
			y -= LOGO_HEIGHT + LEADING;
		}

		/**
		 * Writes a table: a single row as "header: value" lines, more rows under the header line.
		 */
		void table(List<String> header, List<List<String>> rows) throws IOException {
			if (header == null)
				return;
			if (rows.size() == 1 && rows.get(0).size() == header.size()) {
				for (int i = 0; i < header.size(); i++)
					line(header.get(i) + ": " + rows.get(0).get(i), false); //$NON-NLS-1$
			} else {
				line(String.join(" | ", header), true); //$NON-NLS-1$
				for (List<String> row : rows)
					line(String.join(" | ", row), false); //$NON-NLS-1$
			}
			y -= LEADING;
		}

		/**
		 * Writes a text, wrapped at the page width.
		 */
		private void line(String text, boolean bold) throws IOException {
			PDFont font = bold ? FONT_BOLD : FONT;
			float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
			for (String paragraph : text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF\\n]", "?").split("\n")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String rest = paragraph;
				do {
					int end = rest.length();
					while (end > 1 && font.getStringWidth(rest.substring(0, end)) / 1000 * FONT_SIZE > width)
						end--;
					if (y < MARGIN)
						newPage();
					content.beginText();
					content.setFont(font, FONT_SIZE);
					content.newLineAtOffset(MARGIN, y);
					content.showText(rest.substring(0, end));
					content.endText();
					y -= LEADING;
					rest = rest.substring(end);
				} while (!rest.isEmpty());
			}
		}

		private void newPage() throws IOException {
			close();
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			content = new PDPageContentStream(document, page);
			y = PDRectangle.A4.getHeight() - MARGIN;
		}

		void close() throws IOException {
			if (content != null)
				content.close();
		}
	}
}
