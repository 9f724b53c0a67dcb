/*
 * Starts one MockServer per JVM, answers every request from the classpath folder /remote, and
 * offers a clock that a test moves by hand. The static block registers serve as the catch-all
 * expectation before any test runs. Beans exposes the server and the clock to a Spring context, so
 * an HttpResources bean built there takes this clock. Each test begins with an empty request log,
 * so it sees only its own fetches.
 */
package de.renlavex.httpresources;

import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.BeforeEach;
import org.mockserver.integration.ClientAndServer;
import org.mockserver.model.ClearType;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.DigestUtils;

import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

/**
 * Serves the files under src/test/resources/remote/ from a MockServer, with ETag and
 * Last-Modified, and lends the HTTP resources a clock that moves only when a test says so.
 */
public abstract class IntegrationTestBase
{
	protected static final ClientAndServer server = ClientAndServer.startClientAndServer();
	protected static final TimeTravelClock CLOCK = new TimeTravelClock();

	/**
	 * Fixed once per JVM at whole seconds, which RFC 1123 can express exactly. Every file
	 * therefore reports the same Last-Modified, and a parsed value matches on each fetch.
	 */
	private static final String LAST_MODIFIED = DateTimeFormatter.RFC_1123_DATE_TIME.format(
			Instant.now().truncatedTo(ChronoUnit.SECONDS).atZone(ZoneOffset.UTC));

	static
	{
		server.when(request()).respond(IntegrationTestBase::serve);
	}


	@BeforeEach
	public void clearRequestLog()
	{
		// Clears only the recorded requests; the expectation from the static block stays.
		server.clear(request(), ClearType.LOG);
	}

	protected static HttpRequest FETCH(String path)
	{
		return request().withMethod("GET").withPath(path);
	}

	private static HttpResponse serve(HttpRequest request) throws IOException
	{
		// Path /page.html maps to the classpath file /remote/page.html; a missing file gives 404.
		try (InputStream in = IntegrationTestBase.class.getResourceAsStream("/remote" + request.getPath().getValue()))
		{
			if (in == null)
				return response().withStatusCode(404);
			byte[] body = in.readAllBytes();
			// The quoted MD5 hex of the body changes only when the file's bytes change. A request
			// whose If-None-Match repeats it gets 304 without a body. If-Modified-Since is not
			// consulted.
			String eTag = "\"" + DigestUtils.md5DigestAsHex(body) + "\"";
			if (eTag.equals(request.getFirstHeader("If-None-Match")))
				return response().withStatusCode(304).withHeader("ETag", eTag);
			return response()
					.withHeader("Content-Type", "text/html;charset=UTF-8")
					.withHeader("ETag", eTag)
					.withHeader("Last-Modified", LAST_MODIFIED)
					.withBody(body);
		}
	}


	@Configuration(proxyBeanMethods = false)
	public static class Beans
	{
		@Bean
		public ClientAndServer server()
		{
			return server;
		}

		@Bean
		public Clock clock()
		{
			return CLOCK;
		}
	}

	public static class TimeTravelClock
	extends Clock
	{
		/**
		 * Starts at real time and moves only through timetravel. It is volatile, so a jump made by
		 * the test thread is seen by threads that read the clock.
		 */
		private volatile Instant now = Instant.now();

		public void timetravel(Duration duration)
		{
			now = now.plus(duration);
		}

		@Override
		public Instant instant()
		{
			return now;
		}

		@Override
		public ZoneId getZone()
		{
			return ZoneOffset.UTC;
		}

		@Override
		public Clock withZone(ZoneId zone)
		{
			// The zone is always UTC. The same instance comes back, so every caller shares the one
			// movable time.
			return this;
		}
	}
}
