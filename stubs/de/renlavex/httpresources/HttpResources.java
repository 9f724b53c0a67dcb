/*
 * Stand-in for the HTTP-resources library of de.renlavex, which cannot be had here. It holds only
 * what thymeproxy calls: cached HTTP resources, revalidated with conditional requests once stale.
 */
package de.renlavex.httpresources;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.ProtocolResolver;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Keeps one HttpResource per http(s) URL. With renlavex.http-resources.protocol-resolver.enabled,
 * the application context hands out these resources for http(s) locations.
 */
@Component
public class HttpResources
implements ProtocolResolver
{
	private static final Logger LOG = LoggerFactory.getLogger(HttpResources.class);

	/** How long a fetched resource is used without asking the server again. */
	static final Duration FRESH = Duration.ofSeconds(5);


	private final Map<String, HttpResource> cache = new ConcurrentHashMap<>();
	private final HttpClient client =
			HttpClient.newBuilder()
					.version(HttpClient.Version.HTTP_1_1)
					.connectTimeout(Duration.ofSeconds(5))
					.build();
	private final Clock clock;


	public HttpResources(
			ConfigurableApplicationContext context,
			ObjectProvider<Clock> clock,
			@Value("${renlavex.http-resources.protocol-resolver.enabled:false}") boolean resolve)
	{
		this.clock = clock.getIfAvailable(Clock::systemUTC);
		if (resolve)
			context.addProtocolResolver(this);
	}


	public Map<String, HttpResource> getCache()
	{
		return cache;
	}

	@Override
	public Resource resolve(String location, ResourceLoader loader)
	{
		if (!location.startsWith("http://") && !location.startsWith("https://"))
			return null;
		// Creating a resource fetches nothing: locations are resolved at start-up.
		return cache.computeIfAbsent(location, url -> new HttpResource(URI.create(url)));
	}


	/**
	 * One http(s) URL, fetched on first use and revalidated once it is stale.
	 */
	public class HttpResource
	extends AbstractResource
	{
		private final URI uri;
		private Instant fetched;
		private int status;
		private byte[] body;
		private String eTag;
		private long lastModified = -1;


		HttpResource(URI uri)
		{
			this.uri = uri;
		}


		/**
		 * Fetches the resource when it was never fetched or is stale.
		 */
		@Override
		public synchronized boolean exists()
		{
			isModified();
			return status == 200;
		}

		@Override
		public synchronized InputStream getInputStream() throws IOException
		{
			if (!exists())
				throw new FileNotFoundException(getDescription() + " does not exist");
			return new ByteArrayInputStream(body);
		}

		/**
		 * Asks the server only when the resource is stale, with If-None-Match and
		 * If-Modified-Since; a 304 makes it fresh again.
		 */
		public synchronized boolean isModified()
		{
			if (fetched != null && clock.instant().isBefore(fetched.plus(FRESH)))
				return false;
			return fetch();
		}

		public synchronized String eTag()
		{
			return eTag;
		}

		@Override
		public synchronized long lastModified()
		{
			return lastModified;
		}

		@Override
		public String getDescription()
		{
			return "HTTP resource [" + uri + "]";
		}

		/**
		 * Returns whether the content changed: false for a 304 answer.
		 */
		private boolean fetch()
		{
			HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10));
			if (eTag != null)
				request.header("If-None-Match", eTag);
			if (lastModified >= 0)
				request.header(
						"If-Modified-Since",
						DateTimeFormatter.RFC_1123_DATE_TIME.format(
								Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
			Instant now = clock.instant();
			try
			{
				HttpResponse<byte[]> response =
						client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
				fetched = now;
				LOG.debug("{}: {}", uri, response.statusCode());
				if (response.statusCode() == 304)
					return false;
				status = response.statusCode();
				body = response.body();
				eTag = response.headers().firstValue("ETag").orElse(null);
				lastModified = response.headers().firstValue("Last-Modified")
						.map(date -> ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME))
						.map(date -> date.toInstant().toEpochMilli())
						.orElse(-1L);
			}
			catch (IOException e)
			{
				LOG.warn("cannot fetch {}: {}", uri, e.toString());
				fetched = now;
				status = -1;
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				status = -1;
			}
			return true;
		}
	}
}
