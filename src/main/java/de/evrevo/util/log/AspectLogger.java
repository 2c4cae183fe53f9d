/*
 * Gives each log call two destinations: the per-node logger inherited from NodeLogger and a second
 * SLF4J logger whose name joins a path, an aspect such as exploration or optimization, the class
 * name and the node's name or identifier. Static factories fix the path and class name and then
 * call the protected constructor. Every aspect method forwards its arguments unchanged, first to
 * the matching inherited method and then to aspectLogger. enable and disable only write an info
 * entry to both loggers.
 */
package de.evrevo.util.log;

import jallavex.identity.NodeIdentifier;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class AspectLogger extends NodeLogger {

	private static final long serialVersionUID = 6032469066714276232L;

	/**
	 * Prefix used for every logger made by the static factories; the constructor itself accepts
	 * any path.
	 */
	protected static final String LOGGER_PATH = "de.evrevo";

	/**
	 * Fixed aspect names for the two named factories; any other aspect is passed as a string to
	 * getLogger.
	 */
	protected static final String ASPECT_EXPLORATION = "exploration";
	protected static final String ASPECT_OPTIMIZATION = "optimization";

	/**
	 * All log messages are additionally sent to this logger...
	 */
	protected final Logger aspectLogger;

	/**
	 * The name of the logger aspect...
	 */
	protected final String aspectName;

	/**
	 * The path, the loggers class is located...
	 */
	protected final String aspectPath;

	/**
	 * The two loggers get different names: the parent receives name plus "." plus the node part,
	 * while aspectLogger uses the path and aspect prefix with no dot before the node part.
	 * fullName selects node.getName() over node.getIdentifier() for both.
	 */
	protected AspectLogger(NodeIdentifier node, String name, boolean fullName, String aspectName, String aspectPath) {
		super(node, name, fullName);
		this.aspectName = aspectName;
		this.aspectPath = aspectPath;
		// Writes to standard output each time an instance is built, whatever the logging
		// configuration.
		System.out.println("Getting logger " + aspectPath + "." + aspectName + "." + name
				+ (fullName ? node.getName() : node.getIdentifier()));
		// The name has no separator before the node part. For example, aspect "exploration", class
		// Foo and an identifier printing as 3 give "de.evrevo.exploration.Foo3".
		aspectLogger = LoggerFactory.getLogger(
				aspectPath + "." + aspectName + "." + name + (fullName ? node.getName() : node.getIdentifier()));
	}

	public String getAspectName() {
		return aspectName;
	}

	public String getAspectPath() {
		return aspectPath;
	}

	/**
	 * Passes four arguments, so it goes through the varargs aspectInfo. It logs the epoch
	 * milliseconds and a local time in the pattern hours to milliseconds, then date. A new
	 * SimpleDateFormat is made on each call, so no formatter is shared between threads.
	 */
	public void enable() {
		aspectInfo("Start {} logging on {} at {} ({}).", aspectName, node.getName(), System.currentTimeMillis(),
				new SimpleDateFormat("HH:mm:ss.SSS - yyyy/MM/dd").format(new Date()));
	}

	/**
	 * Only writes an info entry. Neither logger is switched off, so later aspect calls still log.
	 */
	public void disable() {
		aspectInfo("{} on {} is disabled.", aspectName, node.getName());
	}

	// Static methods...

	public static AspectLogger getExplorationLogger(NodeIdentifier node, Class<?> clazz) {
		// Both named factories pass fullName false, so the logger name ends in the node identifier
		// rather than the node name.
		return getLogger(node, clazz, ASPECT_EXPLORATION);
	}

	public static AspectLogger getOptimizationLogger(NodeIdentifier node, Class<?> clazz) {
		return getLogger(node, clazz, ASPECT_OPTIMIZATION);
	}

	public static AspectLogger getLogger(NodeIdentifier node, Class<?> clazz, String aspectName) {
		return getLogger(node, clazz, false, aspectName);
	}

	/**
	 * Uses the simple class name, while NodeLogger's class factory uses the canonical name, so the
	 * parent logger's name here carries no package.
	 */
	public static AspectLogger getLogger(NodeIdentifier node, Class<?> clazz, boolean fullName, String aspectName) {
		return new AspectLogger(node, clazz.getSimpleName(), fullName, aspectName, LOGGER_PATH);
	}

	// New log methods...

	public void aspectTrace(String msg) {
		super.trace(msg);
		// Each logger applies its own level check, so one entry may appear under one name and not
		// the other. If the first call throws, the second is skipped.
		aspectLogger.trace(msg);
	}

	public void aspectTrace(String format, Object arg) {
		super.trace(format, arg);
		aspectLogger.trace(format, arg);
	}

	public void aspectTrace(String format, Object arg1, Object arg2) {
		super.trace(format, arg1, arg2);
		aspectLogger.trace(format, arg1, arg2);
	}

	/**
	 * Java tries fixed-arity overloads before varargs, so calls with one or two format arguments
	 * go to those forms. Only three or more arguments, or an explicit Object array, reach this
	 * one.
	 */
	public void aspectTrace(String format, Object... arguments) {
		super.trace(format, arguments);
		aspectLogger.trace(format, arguments);
	}

	/**
	 * A second argument whose static type is Throwable selects this overload over the Object one,
	 * because it is more specific.
	 */
	public void aspectTrace(String msg, Throwable t) {
		super.trace(msg, t);
		aspectLogger.trace(msg, t);
	}

	/**
	 * The marker is handed unchanged to both loggers.
	 */
	public void aspectTrace(Marker marker, String msg) {
		super.trace(marker, msg);
		aspectLogger.trace(marker, msg);
	}

	public void aspectTrace(Marker marker, String format, Object arg) {
		super.trace(marker, format, arg);
		aspectLogger.trace(marker, format, arg);
	}

	public void aspectTrace(Marker marker, String format, Object arg1, Object arg2) {
		super.trace(marker, format, arg1, arg2);
		aspectLogger.trace(marker, format, arg1, arg2);
	}

	public void aspectTrace(Marker marker, String format, Object... argArray) {
		super.trace(marker, format, argArray);
		aspectLogger.trace(marker, format, argArray);
	}

	public void aspectTrace(Marker marker, String msg, Throwable t) {
		super.trace(marker, msg, t);
		aspectLogger.trace(marker, msg, t);
	}

	public void aspectDebug(String msg) {
		// The debug overloads follow the same order and dispatch as the trace ones.
		super.debug(msg);
		aspectLogger.debug(msg);
	}

	public void aspectDebug(String format, Object arg) {
		super.debug(format, arg);
		aspectLogger.debug(format, arg);
	}

	public void aspectDebug(String format, Object arg1, Object arg2) {
		super.debug(format, arg1, arg2);
		aspectLogger.debug(format, arg1, arg2);
	}

	public void aspectDebug(String format, Object... arguments) {
		super.debug(format, arguments);
		aspectLogger.debug(format, arguments);
	}

	public void aspectDebug(String msg, Throwable t) {
		super.debug(msg, t);
		aspectLogger.debug(msg, t);
	}

	public void aspectDebug(Marker marker, String msg) {
		super.debug(marker, msg);
		aspectLogger.debug(marker, msg);
	}

	public void aspectDebug(Marker marker, String format, Object arg) {
		super.debug(marker, format, arg);
		aspectLogger.debug(marker, format, arg);
	}

	public void aspectDebug(Marker marker, String format, Object arg1, Object arg2) {
		super.debug(marker, format, arg1, arg2);
		aspectLogger.debug(marker, format, arg1, arg2);
	}

	public void aspectDebug(Marker marker, String format, Object... arguments) {
		super.debug(marker, format, arguments);
		aspectLogger.debug(marker, format, arguments);
	}

	public void aspectDebug(Marker marker, String msg, Throwable t) {
		super.debug(marker, msg, t);
		aspectLogger.debug(marker, msg, t);
	}

	public void aspectInfo(String msg) {
		super.info(msg);
		aspectLogger.info(msg);
	}

	public void aspectInfo(String format, Object arg) {
		super.info(format, arg);
		aspectLogger.info(format, arg);
	}

	/**
	 * disable lands here, because its two arguments, aspectName and node name, fill the two
	 * placeholders.
	 */
	public void aspectInfo(String format, Object arg1, Object arg2) {
		super.info(format, arg1, arg2);
		aspectLogger.info(format, arg1, arg2);
	}

	/**
	 * enable lands here with four arguments for its four placeholders.
	 */
	public void aspectInfo(String format, Object... arguments) {
		super.info(format, arguments);
		aspectLogger.info(format, arguments);
	}

	public void aspectInfo(String msg, Throwable t) {
		super.info(msg, t);
		aspectLogger.info(msg, t);
	}

	public void aspectInfo(Marker marker, String msg) {
		super.info(marker, msg);
		aspectLogger.info(marker, msg);
	}

	public void aspectInfo(Marker marker, String format, Object arg) {
		super.info(marker, format, arg);
		aspectLogger.info(marker, format, arg);
	}

	public void aspectInfo(Marker marker, String format, Object arg1, Object arg2) {
		super.info(marker, format, arg1, arg2);
		aspectLogger.info(marker, format, arg1, arg2);
	}

	public void aspectInfo(Marker marker, String format, Object... arguments) {
		super.info(marker, format, arguments);
		aspectLogger.info(marker, format, arguments);
	}

	public void aspectInfo(Marker marker, String msg, Throwable t) {
		super.info(marker, msg, t);
		aspectLogger.info(marker, msg, t);
	}

	public void aspectWarn(String msg) {
		super.warn(msg);
		aspectLogger.warn(msg);
	}

	public void aspectWarn(String format, Object arg) {
		super.warn(format, arg);
		aspectLogger.warn(format, arg);
	}

	/**
	 * The varargs form is declared before the two-argument form, but declaration order has no
	 * effect on which overload the compiler picks.
	 */
	public void aspectWarn(String format, Object... arguments) {
		super.warn(format, arguments);
		aspectLogger.warn(format, arguments);
	}

	public void aspectWarn(String format, Object arg1, Object arg2) {
		super.warn(format, arg1, arg2);
		aspectLogger.warn(format, arg1, arg2);
	}

	public void aspectWarn(String msg, Throwable t) {
		super.warn(msg, t);
		aspectLogger.warn(msg, t);
	}

	public void aspectWarn(Marker marker, String msg) {
		super.warn(marker, msg);
		aspectLogger.warn(marker, msg);
	}

	public void aspectWarn(Marker marker, String format, Object arg) {
		super.warn(marker, format, arg);
		aspectLogger.warn(marker, format, arg);
	}

	public void aspectWarn(Marker marker, String format, Object arg1, Object arg2) {
		super.warn(marker, format, arg1, arg2);
		aspectLogger.warn(marker, format, arg1, arg2);
	}

	public void aspectWarn(Marker marker, String format, Object... arguments) {
		super.warn(marker, format, arguments);
		aspectLogger.warn(marker, format, arguments);
	}

	public void aspectWarn(Marker marker, String msg, Throwable t) {
		super.warn(marker, msg, t);
		aspectLogger.warn(marker, msg, t);
	}

	public void aspectError(String msg) {
		// The message is written at error level to both loggers, in the same order as the other
		// levels.
		super.error(msg);
		aspectLogger.error(msg);
	}

	public void aspectError(String format, Object arg) {
		super.error(format, arg);
		aspectLogger.error(format, arg);
	}

	public void aspectError(String format, Object arg1, Object arg2) {
		super.error(format, arg1, arg2);
		aspectLogger.error(format, arg1, arg2);
	}

	public void aspectError(String format, Object... arguments) {
		super.error(format, arguments);
		aspectLogger.error(format, arguments);
	}

	public void aspectError(String msg, Throwable t) {
		super.error(msg, t);
		aspectLogger.error(msg, t);
	}

	public void aspectError(Marker marker, String msg) {
		super.error(marker, msg);
		aspectLogger.error(marker, msg);
	}

	public void aspectError(Marker marker, String format, Object arg) {
		super.error(marker, format, arg);
		aspectLogger.error(marker, format, arg);
	}

	public void aspectError(Marker marker, String format, Object arg1, Object arg2) {
		super.error(marker, format, arg1, arg2);
		aspectLogger.error(marker, format, arg1, arg2);
	}

	public void aspectError(Marker marker, String format, Object... arguments) {
		super.error(marker, format, arguments);
		aspectLogger.error(marker, format, arguments);
	}

	public void aspectError(Marker marker, String msg, Throwable t) {
		super.error(marker, msg, t);
		aspectLogger.error(marker, msg, t);
	}

	// End new log methods...
}
