/*
 * Stand-in for the results server (stubs/, not the real one): takes the speed test's POST to
 * /sdreport.asp, writes each report as one line of its decoded fields (name=value, tab between)
 * to a file and answers 200.
 * Start: java stubs/server/reports/ReportServer.java [port, default 80] [file, default reports.txt]
 */
package reports;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ReportServer
{
	public static HttpServer start(int port, final File file) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sdreport.asp", exchange -> {
			int status = 405;
			if (exchange.getRequestMethod().equals("POST"))
			{
				StringBuilder line = new StringBuilder();
				String query = exchange.getRequestURI().getRawQuery();
				for (String field : query == null ? new String[0] : query.split("&"))
				{
					if (line.length() > 0)
						line.append('\t');
					line.append(URLDecoder.decode(field, StandardCharsets.UTF_8));
				}
				synchronized (file)
				{
					try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true))
					{
						out.write(line + "\n");
					}
				}
				status = 200;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File file = new File(args.length > 1 ? args[1] : "reports.txt");
		start(port, file);
		System.out.println("Results server stand-in on 127.0.0.1:" + port + ", reports to " + file.getAbsolutePath());
	}
}
