/*
 * Checks that parse turns each top-level key of a JSON object into one local variable on the tag
 * structure handler. The input is either inline JSON text or a resource path. The inline cases
 * differ only in spaces, tabs and newlines around the tokens, so every layout must produce the
 * same calls. The path cases rely on the processor finding json/N.json through the
 * DefaultResourceLoader and the single "classpath:" location it was built with. Context and
 * handler are Mockito mocks injected as parameters of each test method.
 */
package de.renlavex.thymeproxy;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.core.io.DefaultResourceLoader;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.processor.element.IElementTagStructureHandler;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

@ExtendWith(MockitoExtension.class)
public class ImportVariablesAttributeProcessorTest
{
	/**
	 * JUnit creates a new test instance for each method by default, so each test gets its own
	 * processor.
	 */
	private final ImportVariablesAttributeProcessor processor = new ImportVariablesAttributeProcessor(
			"TEST",
			new DefaultResourceLoader(),
			Arrays.asList("classpath:")
	);

	@Test
	public void testPatternEmpty(
			@Mock ITemplateContext context,
			@Mock IElementTagStructureHandler handler) throws IOException
	{
		String json = "{}";
		processor.parse(json, context, handler);

		json = " { } ";
		processor.parse(json, context, handler);

		json = "	{	}	";
		processor.parse(json, context, handler);

		json = "\n{\n}\n";
		processor.parse(json, context, handler);

		json = " 	\n{ 	\n} 	\n";
		processor.parse(json, context, handler);

		// An empty object, in any of the five whitespace layouts, must not set a single variable.
		verify(handler, never()).setLocalVariable(anyString(), any());
	}

	@ParameterizedTest(name = "For JSON: >>{0}<<")
	@ValueSource(strings = {
			"{\"foo\":\"bar\",\"foobar\":{\"foo\":\"bar\"}}",
			" { \"foo\":\"bar\", \"foobar\": { \"foo\": \"bar\" } }",
			"	{	\"foo\":	\"bar\"	,	\"foobar\":	{	\"foo\":\"bar\"	}}",
			"\n{\n\"foo\":\n\"bar\"\n,\n\"foobar\":\n{\n\"foo\":\"bar\"\n}}",
			"\n	 {\n	 \"foo\":\n	 \"bar\"\n	 ,\n	 \"foobar\":\n	 {\n	 \"foo\":\"bar\"\n	 }}"
	})
	public void testPatternFooFoobar(
			String json,
			@Mock ITemplateContext context,
			@Mock IElementTagStructureHandler handler) throws IOException
	{
		// Each parameter runs with fresh mocks, so the counts below refer to one JSON string only.
		processor.parse(json, context, handler);
		// This must happen exactly once: if the inner "foo":"bar" inside foobar were also set as a
		// variable, this call would be seen twice.
		verify(handler, times(1)).setLocalVariable("foo", "bar");
		// The nested object is set as one variable under its own key, and its value is matched
		// only with any().
		verify(handler, times(1)).setLocalVariable(eq("foobar"), any());
	}

	@Test
	public void testPatternJSON1(
			@Mock ITemplateContext context,
			@Mock IElementTagStructureHandler handler) throws IOException
	{
		processor.parse("json/1.json", context, handler);
		// With a path argument, the file's top-level keys sections and pages are expected as
		// variables, each set once.
		verify(handler, times(1)).setLocalVariable(eq("sections"), any());
		verify(handler, times(1)).setLocalVariable(eq("pages"), any());
	}

	@Test
	public void testPatternJSON2(
			@Mock ITemplateContext context,
			@Mock IElementTagStructureHandler handler) throws IOException
	{
		processor.parse("json/2.json", context, handler);
		verify(handler, times(1)).setLocalVariable(eq("sections"), any());
		verify(handler, times(1)).setLocalVariable(eq("pages"), any());
	}

	@Test
	public void testPatternJSON3(
			@Mock ITemplateContext context,
			@Mock IElementTagStructureHandler handler) throws IOException
	{
		processor.parse("json/3.json", context, handler);
		verify(handler, times(1)).setLocalVariable(eq("sections"), any());
		verify(handler, times(1)).setLocalVariable(eq("pages"), any());
	}
}
