package de.renlavex.thymeproxy;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * A name that no location holds, or text that is not JSON, fails with an error that names it.
 */
public class ImportVariablesAttributeProcessorErrorTest
{
	private final ImportVariablesAttributeProcessor processor = new ImportVariablesAttributeProcessor(
			"TEST",
			new DefaultResourceLoader(),
			List.of("classpath:missing/", "classpath:")
	);

	@Test
	public void testFailsNamingWhatCannotBeImported()
	{
		assertThatThrownBy(() -> processor.parse("json/none.json", null, null))
				.isInstanceOf(IOException.class)
				.hasMessageContaining("json/none.json");
		assertThatThrownBy(() -> processor.parse("{not json}", null, null))
				.isInstanceOf(IOException.class)
				.hasMessageContaining("{not json}");
	}
}
