/*
 * Stand-in for the Nuance OmniPage CSDK kernel library (libkernelapi), a commercial native
 * library that cannot be had here. It implements the kernel calls of daltetec.nuancelib.KernelApi
 * with Debian's tesseract-ocr command and reports failures with the kernel's return codes:
 * a missing engine as RC_INIT_ERROR, an unreadable image as RC_IMG_LOAD_ERROR, an engine crash as
 * RC_IMG_RECOGNIZE_ERROR with API_GPFAULT_ERR.
 */
package stubs.nuance;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import daltetec.nuancelib.KernelApi;
import daltetec.nuancelib.ReturnStatus;
import daltetec.nuancelib.ReturnStatus.ReturnCode;

public class TesseractKernel implements KernelApi {

	/** tesseract language codes by CSDK language id */
	private static final String[] LANGUAGES = {
		"eng", "deu", "fra", "nld", "nor", "swe", "fin", "dan", "isl", "por", "spa", "cat", "glg", "ita"
	};

	private static final String COMMAND = System.getProperty("tesseract.command", "tesseract");

	@Override
	public ReturnStatus init() {
		try {
			Result r = run(List.of(COMMAND, "--version"));
			return r.exit == 0 ? ReturnStatus.OK
					: new ReturnStatus(ReturnCode.RC_INIT_ERROR, "API_INIT_ERR", r.output);
		} catch (IOException | InterruptedException ex) {
			return new ReturnStatus(ReturnCode.RC_INIT_ERROR, "API_INIT_ERR", ex.toString());
		}
	}

	@Override
	public ReturnStatus imageToSearchablePdf(File image, double[] dpi, int[] languageIds, boolean langAutoDetect,
			boolean accurate, File pdf) {
		if (!image.canRead()) {
			return new ReturnStatus(ReturnCode.RC_IMG_LOAD_ERROR, "IMG_LOAD_ERR", "Cannot read " + image);
		}
		StringJoiner langs = new StringJoiner("+");
		for (int id : languageIds) {
			langs.add(id >= 0 && id < LANGUAGES.length ? LANGUAGES[id] : LANGUAGES[0]);
		}
		try {
			File base = File.createTempFile("ocr", "", pdf.getAbsoluteFile().getParentFile());
			base.delete();
			List<String> cmd = new ArrayList<>(List.of(COMMAND, image.getAbsolutePath(), base.getAbsolutePath(),
					"-l", langAutoDetect ? LANGUAGES[0] : langs.toString(), "--oem", accurate ? "1" : "3"));
			if (dpi != null && dpi.length > 0 && dpi[0] > 0) {
				cmd.add("--dpi");
				cmd.add(Integer.toString((int) Math.round(dpi[0])));
			}
			cmd.add("pdf");
			Result r = run(cmd);
			File out = new File(base.getPath() + ".pdf");
			if (r.exit > 128) {
				out.delete();
				return new ReturnStatus(ReturnCode.RC_IMG_RECOGNIZE_ERROR, "API_GPFAULT_ERR", r.output);
			}
			if (r.exit != 0 || !out.isFile()) {
				out.delete();
				boolean load = r.output.contains("pixRead") || r.output.contains("cannot be read");
				return new ReturnStatus(load ? ReturnCode.RC_IMG_LOAD_ERROR : ReturnCode.RC_IMG_RECOGNIZE_ERROR,
						load ? "IMG_LOAD_ERR" : "REC_FAILED_ERR", r.output);
			}
			Files.move(out.toPath(), pdf.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return ReturnStatus.OK;
		} catch (IOException ex) {
			return new ReturnStatus(ReturnCode.RC_OUTPUT_ERROR, "FILE_WRITE_ERR", ex.toString());
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return new ReturnStatus(ReturnCode.RC_IMG_RECOGNIZE_ERROR, "API_CANCELED_ERR", ex.toString());
		}
	}

	private static final class Result {
		int exit;
		String output;
	}

	private static Result run(List<String> cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Result r = new Result();
		try {
			r.output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			r.exit = p.waitFor();
		} finally {
			p.destroy();
		}
		return r;
	}
}
