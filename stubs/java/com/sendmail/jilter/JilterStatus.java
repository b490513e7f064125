/*
 * Stand-in for the jilter library, which no registry serves: the answer a milter callback gives,
 * with the reply byte of the milter protocol that carries it.
 */
package com.sendmail.jilter;

public enum JilterStatus {
	SMFIS_CONTINUE('c'),
	SMFIS_REJECT('r'),
	SMFIS_TEMPFAIL('t'),
	SMFIS_ACCEPT('a');

	final byte reply;

	JilterStatus(char reply) {
		this.reply = (byte) reply;
	}
}
