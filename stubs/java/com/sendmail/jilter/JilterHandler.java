/*
 * Stand-in for the jilter library, which no registry serves: the callbacks of a mail filter, one
 * per step of the milter protocol.
 */
package com.sendmail.jilter;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

public interface JilterHandler {
	JilterStatus connect(String hostname, InetAddress hostaddr, Properties properties);
	JilterStatus helo(String helohost, Properties properties);
	JilterStatus envfrom(String[] argv, Properties properties);
	JilterStatus envrcpt(String[] argv, Properties properties);
	JilterStatus header(String headerf, String headerv);
	JilterStatus eoh();
	JilterStatus body(ByteBuffer bodyp);
	JilterStatus eom(JilterEOMActions eomActions, Properties properties);
	JilterStatus abort();
	JilterStatus close();
	int getSupportedProcesses();
	int getRequiredModifications();
}
