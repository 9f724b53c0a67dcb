package de.renlavex.thymeproxy;

import java.util.Arrays;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafAutoConfiguration;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.dialect.IDialect;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.standard.StandardDialect;

/**
 * Replaces Spring Boot's default template resolver with one that looks templates up in the
 * static locations, in their order, and registers the dialect of the JSON import attribute.
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureBefore(ThymeleafAutoConfiguration.class)
@EnableConfigurationProperties(ThymeleafProperties.class)
public class ThymeproxyAutoConfiguration
{
	/** Spring Boot's own default, for applications that do not set the key. */
	static final String LOCATIONS =
			"${spring.resources.static-locations:" +
			"classpath:/META-INF/resources/,classpath:/resources/,classpath:/static/,classpath:/public/}";


	/**
	 * Takes the settings from ThymeleafProperties the way Spring Boot's default resolver does.
	 */
	@Bean
	@ConditionalOnMissingBean(name = "defaultTemplateResolver")
	public HttpResourcesTemplateResolver defaultTemplateResolver(
			ApplicationContext context,
			@Value(LOCATIONS) String[] locations,
			ThymeleafProperties properties)
	{
		HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, locations);
		resolver.setPrefix(properties.getPrefix());
		resolver.setSuffix(properties.getSuffix());
		resolver.setTemplateMode(properties.getMode());
		if (properties.getEncoding() != null)
			resolver.setCharacterEncoding(properties.getEncoding().name());
		resolver.setCacheable(properties.isCache());
		if (properties.getTemplateResolverOrder() != null)
			resolver.setOrder(properties.getTemplateResolverOrder());
		resolver.setCheckExistence(properties.isCheckTemplate());
		return resolver;
	}

	/**
	 * Spring Boot adds every IDialect bean to its template engine.
	 */
	@Bean
	public IDialect thymeproxyDialect(ApplicationContext context, @Value(LOCATIONS) String[] locations)
	{
		// Runs before the standard dialect, so th:* attributes of the same element see the variables.
		return new AbstractProcessorDialect("thymeproxy", "thymeproxy", StandardDialect.PROCESSOR_PRECEDENCE - 1)
		{
			@Override
			public Set<IProcessor> getProcessors(String dialectPrefix)
			{
				return Set.of(new ImportVariablesAttributeProcessor(dialectPrefix, context, Arrays.asList(locations)));
			}
		};
	}
}
