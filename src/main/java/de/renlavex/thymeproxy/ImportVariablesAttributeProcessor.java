/*
 * Reads a JSON object for an element's import attribute and sets each top-level entry as a local
 * variable of that element. doProcess hands the attribute value to parse. parse decides from the
 * first non-blank character whether the value is inline JSON or a name. For a name, read tries the
 * locations in list order and parses the first file that exists. An I/O or parse failure comes
 * back from parse as an IOException whose message holds the value. doProcess wraps it as
 * UncheckedIOException.
 */
package de.renlavex.thymeproxy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.engine.AttributeName;
import org.thymeleaf.model.IProcessableElementTag;
import org.thymeleaf.processor.element.AbstractAttributeTagProcessor;
import org.thymeleaf.processor.element.IElementTagStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;

/**
 * The attribute import: its value is a JSON object, written inline or the name of a file in the
 * first location that holds it. Each top-level key becomes a local variable of the element.
 */
public class ImportVariablesAttributeProcessor
extends AbstractAttributeTagProcessor
{
	private static final Logger LOG =
			LoggerFactory.getLogger(ImportVariablesAttributeProcessor.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();


	private final ResourceLoader loader;
	private final List<String> locations;


	public ImportVariablesAttributeProcessor(
			String dialectPrefix,
			ResourceLoader loader,
			List<String> locations)
	{
		// Matches the attribute import under the dialect prefix on any element, since no element
		// name is given, and removes the attribute after processing.
		super(TemplateMode.HTML, dialectPrefix, null, false, "import", true, 0, true);
		this.loader = loader;
		this.locations = locations;
	}


	@Override
	protected void doProcess(
			ITemplateContext context,
			IProcessableElementTag tag,
			AttributeName attributeName,
			String attributeValue,
			IElementTagStructureHandler structureHandler)
	{
		try
		{
			parse(attributeValue, context, structureHandler);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	void parse(String json, ITemplateContext context, IElementTagStructureHandler handler) throws IOException
	{
		Map<String, Object> variables;
		try
		{
			// Leading blanks are ignored, so " {"a":1}" counts as inline. Anything else, such as
			// "json/page.json", is looked up in the locations.
			variables = json.trim().startsWith("{") ? MAPPER.readValue(json, Map.class) : read(json.trim());
		}
		catch (IOException e)
		{
			throw new IOException("cannot import variables from " + json + ": " + e.getMessage(), e);
		}
		variables.forEach(handler::setLocalVariable);
	}

	private Map<String, Object> read(String name) throws IOException
	{
		for (String location : locations)
		{
			// Location and name are joined as they stand, so a location needs its trailing slash,
			// as in "classpath:missing/" plus "json/none.json".
			Resource resource = loader.getResource(location + name);
			if (resource.exists())
			{
				LOG.debug("importing variables from {}", resource);
				try (InputStream in = resource.getInputStream())
				{
					return MAPPER.readValue(in, Map.class);
				}
			}
		}
		// Reached only when no location holds the name; parse adds the imported value to the
		// message.
		throw new FileNotFoundException("no location holds " + name);
	}
}
