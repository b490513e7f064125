/*
 * Stand-in for the jilter library, which no registry serves: a handler that lets every step pass,
 * to be extended by the filter.
 */
package com.sendmail.jilter;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

public class JilterHandlerAdapter implements JilterHandler {
	public JilterStatus connect(String hostname, InetAddress hostaddr, Properties properties) { return JilterStatus.SMFIS_CONTINUE; }
	public JilterStatus helo(String helohost, Properties properties) { return JilterStatus.SMFIS_CONTINUE; }
	public JilterStatus envfrom(String[] argv, Properties properties) { return JilterStatus.SMFIS_CONTINUE; }
	public JilterStatus envrcpt(String[] argv, Properties properties) { return JilterStatus.SMFIS_CONTINUE; }
	public JilterStatus header(String headerf, String headerv) { return JilterStatus.SMFIS_CONTINUE; }
	public JilterStatus eoh() { return JilterStatus.SMFIS_CONTINUE; }
	public JilterStatus body(ByteBuffer bodyp) { return JilterStatus.SMFIS_CONTINUE; }
	public JilterStatus eom(JilterEOMActions eomActions, Properties properties) { return JilterStatus.SMFIS_CONTINUE; }
	public JilterStatus abort() { return JilterStatus.SMFIS_CONTINUE; }
	public JilterStatus close() { return JilterStatus.SMFIS_CONTINUE; }
	public int getSupportedProcesses() { return 127; }
	public int getRequiredModifications() { return 0; }
}
