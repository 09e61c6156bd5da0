/*
 * Forwards java.util.logging records to Android's log, mapping each standard level to the closest
 * Android priority and using the logger name as the tag.
 */
package im.moster.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class JavaLoggingHandler extends Handler {
	private static Map<Level, Integer> sLoglevelMap = new HashMap<Level, Integer>();
	
	static {
		sLoglevelMap.put(Level.FINEST, android.util.Log.VERBOSE);
		sLoglevelMap.put(Level.FINER, android.util.Log.DEBUG);
		sLoglevelMap.put(Level.FINE, android.util.Log.DEBUG);
		sLoglevelMap.put(Level.INFO, android.util.Log.INFO);
		sLoglevelMap.put(Level.WARNING, android.util.Log.WARN);
		sLoglevelMap.put(Level.SEVERE, android.util.Log.ERROR);
	}

	/**
	 * Nothing is buffered, so close and flush have no work to do.
	 */
	@Override
	public void close() { }

	@Override
	public void flush() { }

	@Override
	public void publish(LogRecord record) {
		// Levels absent from the map, such as CONFIG, ALL or custom ones, fall back to VERBOSE.
		Integer level = sLoglevelMap.get(record.getLevel());
		if (level == null) {
			level = android.util.Log.VERBOSE;
		}		
		// getMessage is the raw text, so {0}-style parameters are not substituted.
		android.util.Log.println(level, record.getLoggerName(), record.getMessage());
	}

}
