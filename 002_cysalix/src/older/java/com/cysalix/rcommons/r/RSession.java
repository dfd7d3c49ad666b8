/*
 * Command-line entry point for an R session server. It parses the env, port, required chost and
 * cport options, then starts an EmbeddedRClient. It serves RServerThrift calls through
 * RServerThriftIFace on a thread-pool Thrift server bound to the loopback address. That interface
 * also receives the client host and port, so the server can reach the caller.
 */
package com.cysalix.rcommons.r;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;

public class RSession {

	public static void main(final String[] args) {
		Options opt = new Options();
		OptionBuilder.withArgName("env");
		OptionBuilder.hasArg();
		opt.addOption(OptionBuilder.create("env"));
		OptionBuilder.withArgName("number");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("port number");
		opt.addOption(OptionBuilder.create("port"));
		OptionBuilder.withArgName("clienthost");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("client host name");
		// Without -chost the parser throws ParseException, which prints usage and returns before
		// any R or socket setup.
		OptionBuilder.isRequired(true);
		opt.addOption(OptionBuilder.create("chost"));
		OptionBuilder.withArgName("number");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("client port number");
		opt.addOption(OptionBuilder.create("cport"));

		BasicParser parser = new BasicParser();
		CommandLine cmd = null;
		String env = null;
		// A port left at 0 makes the server socket take an ephemeral port chosen by the operating
		// system.
		int port = 0, cport = 0;
		try {
			cmd = parser.parse(opt, args);
			env = cmd.getOptionValue("env", ".RCommonsEnv");
			if (cmd.hasOption("port"))
				port = Integer.parseInt(cmd.getOptionValue("port"));
			if (cmd.hasOption("cport"))
				cport = Integer.parseInt(cmd.getOptionValue("cport"));
		} catch (ParseException e1) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("rsession", opt);
			return;
		}

		try {
			EmbeddedRClient rClient = new EmbeddedRClient(env,
					new String[] { "--vanilla" }, 0L, null);
			String chost = cmd.getOptionValue("chost");
			RServerThrift.Processor<RServerThriftIFace> p = new RServerThrift.Processor<RServerThriftIFace>(
					new RServerThriftIFace(chost, cport, rClient));

			TServerSocket serverTransport = new TServerSocket(
					new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			TThreadPoolServer.Args targs = new TThreadPoolServer.Args(serverTransport);
			targs.processor(p);
			targs.transportFactory(new TFramedTransport.Factory());
			// Framed transport and strict binary read/write here must match the settings used by
			// the connecting client, or the messages will not decode.
			targs.protocolFactory(new TBinaryProtocol.Factory(true, true));
			TServer server = new TThreadPoolServer(targs);
			// serve() blocks this thread for as long as the server runs.
			server.serve();
		} catch (Exception e) {
			// Any startup failure, such as the port already being bound, is only printed, and main
			// then returns.
			e.printStackTrace();
		}
	}

}
