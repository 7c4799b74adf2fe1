package com.priroren.zdownload.ftp.command;

import java.util.Locale;

/**
 * TYPE, MODE and STRU. Data always goes as a plain byte stream, so ASCII and binary types are both
 * taken; only stream mode and file structure are.
 */
public class TypeCommand extends FtpCommand implements Runnable {
    protected String verb;
    protected String argument;

    public TypeCommand(FtpConnection connection, String verb, String argument) {
        super(connection);
        this.verb = verb;
        this.argument = argument;
    }

    public void run() {
        String arg = argument.trim().toUpperCase(Locale.US);
        boolean accepted;

        if (verb.equals("TYPE")) {
            accepted = arg.startsWith("A") || arg.startsWith("I") || arg.startsWith("L");
        } else if (verb.equals("MODE")) {
            accepted = arg.equals("S");
        } else {
            accepted = arg.equals("F");
        }

        if (accepted) {
            connection.sendReply("200 " + verb + " set to " + arg + "\r\n");
        } else {
            connection.sendReply("504 " + verb + " " + arg + " not supported\r\n");
        }
    }
}
