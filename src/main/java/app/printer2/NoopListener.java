/*
 * A StatusListener whose onStatus ignores every status and data value it receives.
 */
package app.printer2;

final class NoopListener implements PrinterService.StatusListener {
	@Override
	public final void onStatus(PrinterService.CopyStatus info, Object data) {}
}
