/*
 * Turns a Thymeleaf template name into a Spring resource by wrapping it in an optional prefix and
 * suffix and loading it through the configured ResourceLoader, then wraps that resource in a
 * TemplateResolution for HTML mode. The cache validity of each resolution depends on the cacheable
 * flag, the TTL and whether the loaded resource is an HTTP resource. In that case the HTTP-aware
 * validity can revalidate the entry rather than let it simply expire. All options are plain
 * setters that must be set before templates are resolved, and a loader must be present, since
 * resolveTemplate uses it without a null check.
 */
package de.renlavex.thymeproxy;

import de.renlavex.httpresources.HttpResourceResolver;
import de.renlavex.httpresources.SpringResourceChainResourceLoader;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.thymeleaf.IEngineConfiguration;
import org.thymeleaf.cache.AlwaysValidCacheEntryValidity;
import org.thymeleaf.cache.ICacheEntryValidity;
import org.thymeleaf.cache.NonCacheableCacheEntryValidity;
import org.thymeleaf.cache.TTLCacheEntryValidity;
import org.thymeleaf.spring4.templateresource.SpringResourceTemplateResource;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.AbstractConfigurableTemplateResolver;
import org.thymeleaf.templateresolver.ITemplateResolver;
import org.thymeleaf.templateresolver.TemplateResolution;

public class HttpAwareSpringResourceTemplateResolver
implements ITemplateResolver
{
	private static final Logger LOG =
			LoggerFactory.getLogger(HttpAwareSpringResourceTemplateResolver.class);


	/**
	 * Defaults to the runtime class name, so a subclass reports its own name unless one is set.
	 */
	private String name = this.getClass().getName();
	/**
	 * Left null unless set; Thymeleaf uses this value to rank resolvers.
	 */
	private Integer order;
	private boolean checkExistence = false;
	private boolean useDecoupledLogic = false;
	private boolean cacheable = true;
	/**
	 * Starts at Thymeleaf's default TTL; setting null makes non-HTTP entries stay valid until
	 * evicted.
	 */
	private Long ttl = AbstractConfigurableTemplateResolver.DEFAULT_CACHE_TTL_MS;
	private String encoding = null;

	private ResourceLoader loader;
	private String prefix;
	private String suffix;


	public HttpAwareSpringResourceTemplateResolver()
	{
		super();
	}

	public HttpAwareSpringResourceTemplateResolver(ResourceLoader loader)
	{
		this.loader = loader;
	}


	@Override
	public TemplateResolution resolveTemplate(
			final IEngineConfiguration configuration,
			final String ownerTemplate,
			final String template,
			final Map<String, Object> attributes)
	{
		// Prefix "classpath:/templates/", template "home" and suffix ".html" give
		// "classpath:/templates/home.html"; a null prefix or suffix is skipped.
		StringBuilder builder = new StringBuilder();
		if (prefix != null)
			builder.append(prefix);
		builder.append(template);
		if (suffix != null)
			builder.append(suffix);
		Resource resource = loader.getResource(builder.toString());
		if (resource == null)
		{
			LOG.warn("cannot resolve resource {} :: {}", ownerTemplate, template);
			return null;
		}
		else if (checkExistence && !resource.exists())
		{
			LOG.warn("resource does not exist: {}", resource);
			return null;
		}

		ICacheEntryValidity validity;
		// HTTP resources are revalidated after the TTL, other resources simply expire after it (or
		// never, without a TTL), and non-cacheable entries are never reused.
		if (cacheable)
			if (resource instanceof HttpResourceResolver.HttpResource)
				validity = new HttpResourceCacheEntryValidity((HttpResourceResolver.HttpResource)resource, ttl);
			else if (ttl == null)
				validity = AlwaysValidCacheEntryValidity.INSTANCE;
			else
				validity = new TTLCacheEntryValidity(ttl);
		else
			validity = NonCacheableCacheEntryValidity.INSTANCE;


		// Passing checkExistence tells Thymeleaf whether existence was already verified, so it
		// need not check again; every template is resolved in HTML mode.
		return new TemplateResolution(
				new SpringResourceTemplateResource(resource, encoding),
				checkExistence,
				TemplateMode.HTML,
				useDecoupledLogic,
				validity);
	}


	public void setName(String name) { this.name = name; }
	@Override
	public String getName() { return name; }

	public String getPrefix() { return prefix; }
	public void setPrefix(String prefix) { this.prefix = prefix; }

	public String getSuffix() { return suffix; }
	public void setSuffix(String suffix) { this.suffix = suffix; }

	public void setOrder(Integer order) { this.order = order; }
	@Override
	public Integer getOrder() { return order; }

	public final boolean getCheckExistence() { return checkExistence; }
	public void setCheckExistence(boolean checkExistence) { this.checkExistence = checkExistence; }

	public final boolean getUseDecoupledLogic() { return useDecoupledLogic; }
	public void setUseDecoupledLogic(boolean useDecoupledLogic) { this.useDecoupledLogic = useDecoupledLogic; }

	public final boolean isCacheable() { return cacheable; }
	public final void setCacheable(boolean cacheable) { this.cacheable = cacheable; }

	public final Long getCacheTTLMs() { return ttl; }
	public final void setCacheTTLMs(Long cacheTTLMs) { this.ttl = cacheTTLMs; }

	public final String getCharacterEncoding() { return encoding; }
	public final void setCharacterEncoding(String encoding) { this.encoding = encoding; }

	/**
	 * Accepts only the resource-chain loader, while the constructor takes any ResourceLoader.
	 */
	public void setResourceLoader(SpringResourceChainResourceLoader loader) { this.loader = loader; }
}
