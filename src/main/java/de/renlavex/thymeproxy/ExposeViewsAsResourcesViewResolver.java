/*
 * Filters Spring MVC view names by a configured template-path prefix and hands the matching ones
 * on to the inherited HTTP resource view resolver, optionally with the prefix cut off.
 * setTemplatePath and setRemoveTemplatePath together keep the cut length in step, so they may be
 * called in either order; resolveViewName then only reads that state.
 */
package de.renlavex.thymeproxy;

import de.renlavex.httpresources.HttpResourceViewResolver;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;

public class ExposeViewsAsResourcesViewResolver
	extends HttpResourceViewResolver
{
	private final static Logger LOG =
			LoggerFactory.getLogger(ExposeViewsAsResourcesViewResolver.class);


	/**
	 * Normalised prefix: trimmed and without a leading slash, so it is compared against view names
	 * written without one.
	 */
	private String path;
	/**
	 * Number of leading characters cut from a matching view name: the prefix length when removal
	 * is on, otherwise 0.
	 */
	private int length;
	private boolean remove = false;


	public ExposeViewsAsResourcesViewResolver()
	{
		super();
	}

	public ExposeViewsAsResourcesViewResolver(
			ResourceLoader loader,
			String path)
	{
		super(loader);
		setTemplatePath(path);
	}

	public ExposeViewsAsResourcesViewResolver(
			ResourceLoader loader,
			String path,
			String prefix,
			String suffix)
	{
		super(loader, prefix, suffix);
		setTemplatePath(path);
	}


	/**
	 * Rejects null or empty input; a value of only spaces passes this check but trims to an empty
	 * prefix, which every view name matches.
	 */
	public final void setTemplatePath(String path)
	{
		if (!StringUtils.hasLength(path))
			throw new IllegalArgumentException("The template-path must not be empty!");
		this.path = path.trim();
		if (this.path.startsWith("/"))
			this.path = this.path.substring(1);
		LOG.info("matching templates, that start with {}", this.path);
		// Reads the current remove flag, so a later setRemoveTemplatePath call must recompute this
		// value.
		this.length = remove ? this.path.length() : 0;
	}

	public String getTemplatePath()
	{
		return path;
	}

	public boolean isRemoveTemplatePath()
	{
		return remove;
	}

	public void setRemoveTemplatePath(boolean remove)
	{
		this.remove = remove;
		// Before any path is set there is nothing to measure, and setTemplatePath picks the flag
		// up later.
		if (path != null)
			this.length = remove ? path.length() : 0;
	}

	@Override
	public View resolveViewName(String name, Locale locale)
	{
		// Returning null lets the next resolver in the chain try the name.
		if (!name.startsWith(path))
			return null;
		// With path "views/" and removal on, "views/home" becomes "home"; with removal off the
		// name is passed unchanged.
		String exposed = name.substring(length);
		LOG.trace("exposing template {} as {}", name, exposed);
		return super.resolveViewName(exposed, locale);
	}
}
