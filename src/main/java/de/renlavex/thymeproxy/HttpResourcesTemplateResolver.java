/*
 * Resolves a Thymeleaf template by trying each location in turn and handing the first existing
 * Spring resource to Thymeleaf, falling back to the first location's resource when none exists.
 * computeTemplateResource records in a per-thread slot whether the chosen resource is an
 * HttpResource, and computeValidity, called next on the same thread, reads that slot to pick the
 * cache validity. HTTP templates get an HttpResourceCacheEntryValidity that keeps the ETag and
 * Last-Modified seen at caching time and, on each cache lookup, asks the resource whether it
 * changed.
 */
package de.renlavex.thymeproxy;

import de.renlavex.httpresources.HttpResources;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.cache.AlwaysValidCacheEntryValidity;
import org.thymeleaf.cache.ICacheEntryValidity;
import org.thymeleaf.cache.NonCacheableCacheEntryValidity;
import org.thymeleaf.cache.TTLCacheEntryValidity;
import org.thymeleaf.spring5.templateresource.SpringResourceTemplateResource;
import org.thymeleaf.templateresolver.AbstractConfigurableTemplateResolver;
import org.thymeleaf.templateresource.ITemplateResource;

/**
 * Thymeleaf template resolver that looks each template up in an ordered list of locations and
 * takes it from the first that holds it. Templates that come from an HTTP resource stay cached
 * until that resource reports a modification.
 */
public class HttpResourcesTemplateResolver
extends AbstractConfigurableTemplateResolver
{
	private static final Logger LOG =
			LoggerFactory.getLogger(HttpResourcesTemplateResolver.class);

	/**
	 * The HttpResource chosen by the last computeTemplateResource of this thread: Thymeleaf calls
	 * computeValidity right after it, and that call gets no resource.
	 */
	static final ThreadLocal<HttpResources.HttpResource> RESOURCE = new ThreadLocal<>();


	private final ResourceLoader loader;
	private final String[] locations;


	public HttpResourcesTemplateResolver(ResourceLoader loader, String[] locations)
	{
		this.loader = loader;
		// Each location gets a trailing slash, so "classpath:/static" with "index.html" gives
		// "classpath:/static/index.html" rather than "classpath:/staticindex.html".
		this.locations = new String[locations.length];
		for (int i = 0; i < locations.length; i++)
			this.locations[i] = locations[i].endsWith("/") ? locations[i] : locations[i] + "/";
	}


	@Override
	protected ITemplateResource computeTemplateResource(
			IEngineConfiguration configuration,
			String ownerTemplate,
			String template,
			String resourceName,
			String characterEncoding,
			Map<String, Object> templateResolutionAttributes)
	{
		// A leading slash is dropped so the locations' trailing slash does not double it:
		// "/index.html" under "classpath:/static/" becomes "classpath:/static/index.html".
		String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
		Resource chosen = null;
		for (String location : locations)
		{
			Resource resource = loader.getResource(location + name);
			if (resource.exists())
			{
				chosen = resource;
				break;
			}
			LOG.trace("not found: {}", resource);
			// Thymeleaf reports a template that no location holds through the first location's resource.
			if (chosen == null)
				chosen = resource;
		}
		// Clearing the slot for other resources keeps computeValidity from using an HttpResource
		// left by an earlier resolution on this thread.
		if (chosen instanceof HttpResources.HttpResource)
			RESOURCE.set((HttpResources.HttpResource)chosen);
		else
			RESOURCE.remove();
		LOG.debug("resolved {} to {}", resourceName, chosen);
		return createTemplateResource(chosen, characterEncoding);
	}

	protected ITemplateResource createTemplateResource(Resource resource, String encoding)
	{
		return new SpringResourceTemplateResource(resource, encoding);
	}

	@Override
	protected ICacheEntryValidity computeValidity(
			IEngineConfiguration configuration,
			String ownerTemplate,
			String template,
			Map<String, Object> templateResolutionAttributes)
	{
		// The cacheable patterns win over the non-cacheable ones, and both over the cacheable flag.
		if (!getCacheablePatternSpec().matches(template))
		{
			if (getNonCacheablePatternSpec().matches(template) || !isCacheable())
				return NonCacheableCacheEntryValidity.INSTANCE;
			HttpResources.HttpResource resource = RESOURCE.get();
			if (resource != null)
				return new HttpResourceCacheEntryValidity(resource);
		}
		// Templates matching a cacheable pattern, and cacheable non-HTTP templates, use the
		// configured TTL if one is set and otherwise never expire.
		return getCacheTTLMs() == null
				? AlwaysValidCacheEntryValidity.INSTANCE
				: new TTLCacheEntryValidity(getCacheTTLMs());
	}


	public static class HttpResourceCacheEntryValidity
	implements ICacheEntryValidity
	{
		private static final Logger LOG =
				LoggerFactory.getLogger(HttpResourceCacheEntryValidity.class);


		public final HttpResources.HttpResource resource;
		public final String eTag;
		public final long lastModified;
		public final long ttl;
		/**
		 * Time of the last confirmation that the resource was unchanged; within ttl milliseconds
		 * after it the resource is not asked again.
		 */
		private long checked;


		public HttpResourceCacheEntryValidity(HttpResources.HttpResource resource)
		{
			this(resource, null);
		}

		public HttpResourceCacheEntryValidity(HttpResources.HttpResource resource, Long ttl)
		{
			this.resource = resource;
			this.eTag = resource.eTag();
			this.lastModified = resource.lastModified();
			checked = System.currentTimeMillis();
			// The one-argument constructor passes null, so ttl is 0 and every lookup asks the
			// resource.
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
			if (System.currentTimeMillis() < checked + ttl)
			{
				LOG.debug("fresh: {}", resource);
				return true;
			}
			// A reported modification ends validity at once, whatever the stored ETag says.
			if (resource.isModified())
			{
				LOG.debug("modified: {}", resource);
				return false;
			}
			// Otherwise the entry stays valid when the ETag still matches or a non-negative
			// Last-Modified is unchanged; with neither available the entry counts as invalid.
			if (
					(eTag != null && Objects.equals(eTag, resource.eTag())) ||
					(lastModified == resource.lastModified() && lastModified >= 0))
			{
				// Restarts the ttl window from now.
				checked = System.currentTimeMillis();
				LOG.debug("still valid: {}, {}", resource, checked);
				return true;
			}
			LOG.debug("not valid: {}", resource);
			return false;
		}
	}
}
