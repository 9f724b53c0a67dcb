/*
 * Starts a Spring Boot application that also scans de.renlavex.httpresources, so its HttpResources
 * component is created. It answers each /NAME.html request by handing NAME to Thymeleaf as the
 * view name.
 */
package de.renlavex.thymeproxy.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Renders /NAME.html from the template NAME.html of the first location that holds it.
 */
@SpringBootApplication(scanBasePackages = {"de.renlavex.thymeproxy.example", "de.renlavex.httpresources"})
@Controller
public class ExampleApplication
{
	public static void main(String[] args)
	{
		SpringApplication.run(ExampleApplication.class, args);
	}

	@RequestMapping("/{name}.html")
	public String view(@PathVariable String name, Model model)
	{
		// For /about.html, name is "about". The template can read it as ${template}, and the same
		// string is the view name returned below.
		model.addAttribute("template", name);
		return name;
	}
}
