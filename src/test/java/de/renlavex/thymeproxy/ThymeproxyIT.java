/*
 * Runs the application against a MockServer and renders templates through a test controller. It
 * checks how templates are resolved across three locations and how a remote template is cached.
 * The resolver tries classpath overwrite/, then the mock server, then classpath fallback/, so a
 * template found in an earlier location is never fetched from a later one. Each response is
 * compared with an expected file under rendered/. The server's request log then confirms how many
 * fetches happened and which of them were conditional. setUp empties both caches first, so fetch
 * counts never carry over from one test to the next.
 */
package de.renlavex.thymeproxy;

import de.renlavex.httpresources.HttpResources;
import de.renlavex.httpresources.IntegrationTestBase;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockserver.integration.ClientAndServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.WebApplicationContext;
import org.thymeleaf.ITemplateEngine;

import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.verify.VerificationTimes.exactly;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The thymeleaf prefix and suffix turn a view name such as remote into /remote.html, which is the
 * path the mock server is checked for.
 */
@SpringBootTest(
		properties =
				{
						"renlavex.http-resources.protocol-resolver.enabled=true",
						"spring.resources.static-locations=" +
								"classpath:/overwrite/," +
								"http://remote:8080/," +
								"classpath:/fallback/",
						"spring.thymeleaf.prefix=/",
						"spring.thymeleaf.suffix=.html"
				}
)
public class ThymeproxyIT extends IntegrationTestBase
{
	private final static Logger LOG = LoggerFactory.getLogger(ThymeproxyIT.class);

	@Autowired
	ITemplateEngine templateEngine;
	@Autowired
	HttpResources httpResources;
	@Autowired
	WebApplicationContext context;
	@Value("classpath:overwrite/local.html")
	Resource localTemplate;
	@Value("classpath:rendered/local.html")
	Resource localRendered;
	@Value("classpath:remote/remote.html")
	Resource remoteTemplate;
	@Value("classpath:rendered/remote.html")
	Resource remoteRendered;
	@Value("classpath:fallback/fallback.html")
	Resource fallbackTemplate;
	@Value("classpath:rendered/fallback.html")
	Resource fallbackRendered;

	MockMvc mvc;

	@BeforeEach
	public void setUp()
	{
		// Both the Thymeleaf template cache and the HttpResources cache are cleared. If either
		// stayed filled, a template from the previous test could be served without a fetch and
		// break the exact counts.
		templateEngine.getConfiguration().getCacheManager().clearAllCaches();
		httpResources.getCache().clear();
		// print() writes every request and response to the output, which helps when a content
		// comparison fails.
		mvc = MockMvcBuilders
				.webAppContextSetup(context)
				.alwaysDo(print())
				.build();
	}

	@Test
	public void testTemplateResolving() throws Exception
	{
		LOG.info("<-- start of test-case");

		// local is found in overwrite/, so it is rendered without contacting the server.
		mvc
				.perform(get(URI.create("http://test/controller.html?template=local")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(localRendered)));

		mvc
				.perform(get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(remoteRendered)));

		// fallback is not in overwrite/, so the server is asked for it, exactly once according to
		// the checks below.
		mvc
				.perform(get(URI.create("http://test/controller.html?template=fallback")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(fallbackRendered)));

		// A count of 0 for local proves that a hit in the first location stops the lookup; remote
		// and fallback are each fetched once.
		server.verify(FETCH("/local.html"), exactly(0));
		server.verify(FETCH("/remote.html"), exactly(1));
		server.verify(FETCH("/fallback.html"), exactly(1));
	}

	@Test
	public void testCaching() throws Exception
	{
		LOG.info("<-- start of test-case");

		// Four identical requests at the same clock time: only the first reaches the server, and
		// the other three are answered from the cache.
		mvc
				.perform(get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(remoteRendered)));
		mvc
				.perform(get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(remoteRendered)));
		mvc
				.perform(get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(remoteRendered)));
		mvc
				.perform(get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(remoteRendered)));

		// Moves the test clock forward by 10 seconds, so the following request goes back to the
		// server for the cached template.
		CLOCK.timetravel(Duration.ofSeconds(10));

		mvc
				.perform(get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(remoteRendered)));
		mvc
				.perform(get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(remoteRendered)));
		mvc
				.perform(get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(remoteRendered)));

		// The second jump forces one more trip to the server for the single request that follows.
		CLOCK.timetravel(Duration.ofSeconds(10));

		mvc
				.perform(get(URI.create("http://test/controller.html?template=remote")))
				.andExpect(status().isOk())
				.andExpect(content().string(read(remoteRendered)));

		// Trace: one plain fetch for the first request, plus one fetch after each of the two
		// 10-second jumps, gives 3. The two fetches after the jumps carry If-Modified-Since and
		// If-None-Match, which gives the 2 conditional ones.
		server.verify(FETCH("/remote.html"), exactly(3));
		server.verify(
				request()
						.withPath("/remote.html")
						.withHeader("If-Modified-Since")
						.withHeader("If-None-Match"),
				exactly(2)
		);
	}

	@Controller
	public static class TestController
	{
		@RequestMapping("/controller.html")
		public String controller(
				@RequestParam String template,
				Model model)
		{
			// The template name is exposed to the template as a model attribute and is also
			// returned as the view name, so ?template=remote renders /remote.html.
			model.addAttribute("template", template);
			return template;
		}
	}

	// Reads the whole content of the resource into a string
	static String read(Resource resource) throws IOException
	{
		// The \A delimiter matches only at the start of input, so the single token is the whole
		// stream. An empty resource returns "" instead of making next() throw.
		try (Scanner s = new Scanner(resource.getInputStream()).useDelimiter("\\A"))
		{
			return s.hasNext() ? s.next() : "";
		}
	}

	@SpringBootApplication(scanBasePackages = {"de.renlavex.thymeproxy", "de.renlavex.httpresources"})
	public static class Application
	{
		// Builds the resolver through ThymeproxyAutoConfiguration with three locations in lookup
		// order. The middle location points at the MockServer's real local port, which is where
		// the fetch counts are taken.
		@Bean
		public HttpResourcesTemplateResolver defaultTemplateResolver(
				ClientAndServer server,
				ApplicationContext context,
				ThymeleafProperties properties)
		{
			ThymeproxyAutoConfiguration config = new ThymeproxyAutoConfiguration();
			return config.defaultTemplateResolver(
					context,
					new String[] {
							"classpath:overwrite/",
							"http://localhost:" + server.getLocalPort(),
							"classpath:fallback/"
					},
					properties);
		}

		// Registered as a bean so that MockMvc can map /controller.html to it.
		@Bean
		public TestController controller()
		{
			return new TestController();
		}
	}
}
