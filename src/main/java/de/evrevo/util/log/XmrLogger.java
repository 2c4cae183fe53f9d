package de.evrevo.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.AbstractLogger;
import org.slf4j.spi.LoggingEventBuilder;

/**
 * An slf4j logger of its own name that writes through the logger of the same name from the
 * configured slf4j binding.
 */
public class XmrLogger extends AbstractLogger {

	private static final long serialVersionUID = 2190457318465061224L;

	/**
	 * Prefix that addPath puts before names that do not start with it.
	 */
	protected static final String PATH = "de.evrevo";

	protected final Logger delegate;

	protected XmrLogger(String name) {
		this.name = name;
		this.delegate = LoggerFactory.getLogger(name);
	}

	public static XmrLogger getLogger(Class<?> clazz) {
		return new XmrLogger(clazz.getName());
	}

	/**
	 * For example, "simulation" gives "de.evrevo.simulation", and "de.evrevo.x" stays as it is.
	 */
	public static String addPath(String name) {
		return name.startsWith(PATH + ".") ? name : PATH + "." + name;
	}

	/**
	 * Keeps the deserialized logger; AbstractLogger would replace it by the binding's logger of the
	 * same name, which fields typed as this class cannot hold. The delegate is serialized along.
	 */
	@Override
	protected Object readResolve() {
		return this;
	}

	@Override
	protected String getFullyQualifiedCallerName() {
		return null;
	}

	@Override
	protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern, Object[] arguments, Throwable throwable) {
		LoggingEventBuilder builder = delegate.atLevel(level).setCause(throwable);
		if (marker != null) builder = builder.addMarker(marker);
		builder.log(messagePattern, arguments == null ? new Object[0] : arguments);
	}

	@Override
	public boolean isTraceEnabled() {
		return delegate.isTraceEnabled();
	}

	@Override
	public boolean isTraceEnabled(Marker marker) {
		return delegate.isTraceEnabled(marker);
	}

	@Override
	public boolean isDebugEnabled() {
		return delegate.isDebugEnabled();
	}

	@Override
	public boolean isDebugEnabled(Marker marker) {
		return delegate.isDebugEnabled(marker);
	}

	@Override
	public boolean isInfoEnabled() {
		return delegate.isInfoEnabled();
	}

	@Override
	public boolean isInfoEnabled(Marker marker) {
		return delegate.isInfoEnabled(marker);
	}

	@Override
	public boolean isWarnEnabled() {
		return delegate.isWarnEnabled();
	}

	@Override
	public boolean isWarnEnabled(Marker marker) {
		return delegate.isWarnEnabled(marker);
	}

	@Override
	public boolean isErrorEnabled() {
		return delegate.isErrorEnabled();
	}

	@Override
	public boolean isErrorEnabled(Marker marker) {
		return delegate.isErrorEnabled(marker);
	}
}
