package de.renlavex.thymeproxy;

import de.renlavex.httpresources.HttpResourceResolver;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.cache.ICacheEntryValidity;

/**
 * Keeps a cached template valid for ttl milliseconds, then asks the resource whether it changed.
 */
public class HttpResourceCacheEntryValidity
implements ICacheEntryValidity
{
	private static final Logger LOG =
			LoggerFactory.getLogger(HttpResourceCacheEntryValidity.class);


	public final HttpResourceResolver.HttpResource resource;
	public final String eTag;
	public final long lastModified;
	public final long ttl;
	/**
	 * Start of the current TTL window; moved forward on each successful revalidation.
	 */
	private long checked;


	public HttpResourceCacheEntryValidity(HttpResourceResolver.HttpResource resource, Long ttl)
	{
		this.resource = resource;
		this.eTag = resource.eTag();
		this.lastModified = resource.lastModified();
		checked = System.currentTimeMillis();
		// A null ttl makes every later check go back to the resource.
		this.ttl = ttl == null ? 0 : ttl;
		LOG.debug(
				"caching {}: {}/{} - {}|{}",
				resource,
				lastModified,
				eTag,
				checked,
				this.ttl);
	}


	@Override
	public boolean isCacheable()
	{
		return true;
	}

	@Override
	public boolean isCacheStillValid()
	{
		// With ttl 60000, checks within a minute of the last check never touch the resource.
		if (System.currentTimeMillis() <= checked + ttl)
		{
			LOG.debug("fresh: {}", resource);
			return true;
		}
		if (resource.isModified())
		{
			LOG.debug("not modified: {}", resource);
			return false;
		}
		// A null ETag or a negative lastModified counts as unknown and cannot confirm validity.
		if (
				(eTag != null && Objects.equals(eTag, resource.eTag())) ||
				(lastModified == resource.lastModified() && lastModified >= 0))
		{
			// Restarts the window, so the next ttl milliseconds need no revalidation.
			checked = System.currentTimeMillis();
			LOG.debug("still valid: {}, {}", resource, checked);
			return true;
		}
		LOG.debug("not valid: {}", resource);
		return false;
	}
}
