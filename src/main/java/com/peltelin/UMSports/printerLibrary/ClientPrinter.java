package com.peltelin.UMSports.printerLibrary;

/**
 * The one printer of the tablet, reached through its printing context.
 */
public class ClientPrinter {

	private static ClientPrinter singletonInstance;

	private final StrategyPrinterContext context = new StrategyPrinterContext();

	public static synchronized ClientPrinter getSingletonInstance() {
		if (singletonInstance == null)
			singletonInstance = new ClientPrinter();
		return singletonInstance;
	}

	public StrategyPrinterContext getContext() {
		return context;
	}
}
