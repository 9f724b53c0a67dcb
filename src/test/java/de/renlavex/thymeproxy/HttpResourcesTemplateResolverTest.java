/*
 * Tests pin down how HttpResourcesTemplateResolver finds a template across its ordered locations
 * and how it picks a cache validity for it. computeTemplateResource asks the mocked
 * WebApplicationContext for each location prefix joined with the template name, in order, and
 * stops at the first resource that exists. If none exists, the test expects it to use the first
 * location's resource. computeValidity chooses between always-valid, TTL, non-cacheable and
 * HttpResourceCacheEntryValidity results from the pattern sets, the cacheable flag, the TTL and
 * the thread-local RESOURCE. RESOURCE is the state the two calls share: resolving an HttpResource
 * stores it there, and computeValidity later reads it on the same thread.
 */
package de.renlavex.thymeproxy;

import de.renlavex.httpresources.HttpResources.HttpResource;
import de.renlavex.thymeproxy.HttpResourcesTemplateResolver.HttpResourceCacheEntryValidity;

import java.io.IOException;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.web.context.WebApplicationContext;
import org.thymeleaf.cache.AlwaysValidCacheEntryValidity;
import org.thymeleaf.cache.ICacheEntryValidity;
import org.thymeleaf.cache.NonCacheableCacheEntryValidity;
import org.thymeleaf.cache.TTLCacheEntryValidity;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Lenient strictness is needed because several tests stub lookups that the resolver is expected
 * never to make, such as C/PATH in the first test; under strict stubbing Mockito would fail those
 * tests for unused stubs.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
public class HttpResourcesTemplateResolverTest
{
  private static final Logger LOG = LoggerFactory.getLogger(HttpResourcesTemplateResolverTest.class);


  @Test
  public void testResourceExistsForFirstLocation(
      @Mock WebApplicationContext context,
      @Mock Resource existing,
      @Mock Resource nonExisting)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(
        context,
        new String[]{
            "A/",
            "B/",
            "C/",
        });
    // A spy routes the resolver's own internal call to createTemplateResource through Mockito, so
    // the verify calls below can check which resource and encoding it received.
    HttpResourcesTemplateResolver spy = spy(resolver);

    // Stubs match exact paths, because the location prefix and the template name are simply
    // concatenated: "A/" plus "PATH" gives "A/PATH".
    when(context.getResource(eq("A/PATH"))).thenReturn(existing);
    when(context.getResource(eq("B/PATH"))).thenReturn(nonExisting);
    when(context.getResource(eq("C/PATH"))).thenReturn(nonExisting);

    when(existing.exists()).thenReturn(true);
    when(nonExisting.exists()).thenReturn(false);

    // Only the template name and the encoding matter on this path, so every other argument is
    // passed as null and the resolver is expected to cope with that.
    assertThat(spy.computeTemplateResource(null, null, null, "PATH", "ENCODING", null))
        .isNotNull();

    verify(context, times(1)).getResource(eq("A/PATH"));
    // B and C are never queried, so the search stops at the first location whose resource exists.
    verify(context, never()).getResource(eq("B/PATH"));
    verify(context, never()).getResource(eq("C/PATH"));

    // The encoding argument is expected to reach createTemplateResource unchanged, together with
    // the existing resource and never with a missing one.
    verify(spy, times(1)).createTemplateResource(eq(existing), eq("ENCODING"));
    verify(spy, never()).createTemplateResource(eq(nonExisting), anyString());
  }

  @Test
  public void testResourceExistsForSecondLocation(
      @Mock WebApplicationContext context,
      @Mock Resource existing,
      @Mock Resource nonExisting)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(
        context,
        new String[]{
            "A/",
            "B/",
            "C/",
        });
    HttpResourcesTemplateResolver spy = spy(resolver);

    when(context.getResource(eq("A/PATH"))).thenReturn(nonExisting);
    when(context.getResource(eq("B/PATH"))).thenReturn(existing);
    when(context.getResource(eq("C/PATH"))).thenReturn(nonExisting);

    when(existing.exists()).thenReturn(true);
    when(nonExisting.exists()).thenReturn(false);

    assertThat(spy.computeTemplateResource(null, null, null, "PATH", "ENCODING", null))
        .isNotNull();

    // A is probed and misses, B hits, and C is skipped, which confirms the order is the array
    // order given to the constructor.
    verify(context, times(1)).getResource(eq("A/PATH"));
    verify(context, times(1)).getResource(eq("B/PATH"));
    verify(context, never()).getResource(eq("C/PATH"));

    verify(spy, times(1)).createTemplateResource(eq(existing), eq("ENCODING"));
    verify(spy, never()).createTemplateResource(eq(nonExisting), anyString());
  }

  @Test
  public void testResourceExistsForThirdLocation(
      @Mock WebApplicationContext context,
      @Mock Resource existing,
      @Mock Resource nonExisting)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(
        context,
        new String[]{
            "A/",
            "B/",
            "C/",
        });
    HttpResourcesTemplateResolver spy = spy(resolver);

    when(context.getResource(eq("A/PATH"))).thenReturn(nonExisting);
    when(context.getResource(eq("B/PATH"))).thenReturn(nonExisting);
    when(context.getResource(eq("C/PATH"))).thenReturn(existing);

    when(existing.exists()).thenReturn(true);
    when(nonExisting.exists()).thenReturn(false);

    assertThat(spy.computeTemplateResource(null, null, null, "PATH", "ENCODING", null))
        .isNotNull();

    // Only the last location holds the template, so all three locations are probed exactly once
    // each.
    verify(context, times(1)).getResource(eq("A/PATH"));
    verify(context, times(1)).getResource(eq("B/PATH"));
    verify(context, times(1)).getResource(eq("C/PATH"));

    verify(spy, times(1)).createTemplateResource(eq(existing), eq("ENCODING"));
    verify(spy, never()).createTemplateResource(eq(nonExisting), anyString());
  }

  @Test
  public void testResourceDoesNotExist(
      @Mock WebApplicationContext context,
      @Mock Resource first,
      @Mock Resource other)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(
        context,
        new String[]{
            "A/",
            "B/",
            "C/",
        });
    HttpResourcesTemplateResolver spy = spy(resolver);

    when(context.getResource(eq("A/PATH"))).thenReturn(first);
    when(context.getResource(eq("B/PATH"))).thenReturn(other);
    when(context.getResource(eq("C/PATH"))).thenReturn(other);

    when(first.exists()).thenReturn(false);
    when(other.exists()).thenReturn(false);

    // The result is still non-null even though no location has the template.
    assertThat(spy.computeTemplateResource(null, null, null, "PATH", "ENCODING", null))
        .isNotNull();

    verify(context, times(1)).getResource(eq("A/PATH"));
    verify(context, times(1)).getResource(eq("B/PATH"));
    verify(context, times(1)).getResource(eq("C/PATH"));

    // With nothing found, the resource from the first location "A/PATH" is the one handed to
    // createTemplateResource, not the one from a later location.
    verify(spy, times(1)).createTemplateResource(eq(first), eq("ENCODING"));
    verify(spy, never()).createTemplateResource(eq(other), anyString());
  }

  @Test
  public void testHandlingOfLeadingSlashesInResourceNames(
      @Mock WebApplicationContext context,
      @Mock Resource first,
      @Mock Resource other)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(
        context,
        new String[]{
            "A/",
            "B/"
        });
    HttpResourcesTemplateResolver spy = spy(resolver);

    // startsWith matchers return the same mock for any path under a prefix, so the exact joined
    // path is checked only by the verify calls below.
    when(context.getResource(startsWith("A"))).thenReturn(first);
    when(context.getResource(startsWith("B"))).thenReturn(other);

    when(first.exists()).thenReturn(false);
    when(other.exists()).thenReturn(false);

    assertThat(spy.computeTemplateResource(null, null, null, "/PATH/WITH/LEADING/SLASH", "ENCODING", null))
        .isNotNull();

    // The leading slash of "/PATH/WITH/LEADING/SLASH" is dropped before joining, so the expected
    // path is "A/PATH/WITH/LEADING/SLASH" and not "A//PATH/WITH/LEADING/SLASH".
    verify(context, times(1)).getResource(eq("A/PATH/WITH/LEADING/SLASH"));
    verify(context, times(1)).getResource(eq("B/PATH/WITH/LEADING/SLASH"));

    verify(spy, times(1)).createTemplateResource(eq(first), eq("ENCODING"));
    verify(spy, never()).createTemplateResource(eq(other), anyString());
  }

  @Test
  public void testHandlingOfMissingTrailingSlashesInResourceLocations(
      @Mock WebApplicationContext context,
      @Mock Resource first,
      @Mock Resource other)
  {
    LOG.info("<-- start of test-case");

    // The three locations cover a correct trailing slash, a missing one ("B") and a doubled one
    // ("C//").
    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(
        context,
        new String[]{
            "A/",
            "B",
            "C//"
        });
    HttpResourcesTemplateResolver spy = spy(resolver);

    when(context.getResource(startsWith("A"))).thenReturn(first);
    when(context.getResource(startsWith("B"))).thenReturn(other);
    when(context.getResource(startsWith("C"))).thenReturn(other);

    when(first.exists()).thenReturn(false);
    when(other.exists()).thenReturn(false);

    assertThat(spy.computeTemplateResource(null, null, null, "/PATH/WITH/LEADING/SLASH", "ENCODING", null))
        .isNotNull();

    verify(context, times(1)).getResource(eq("A/PATH/WITH/LEADING/SLASH"));
    // "B" gets a slash added, giving "B/PATH/WITH/LEADING/SLASH", while "C//" is kept as it is,
    // giving "C//PATH/WITH/LEADING/SLASH"; so a missing slash is added but extra slashes are not
    // collapsed.
    verify(context, times(1)).getResource(eq("B/PATH/WITH/LEADING/SLASH"));
    verify(context, times(1)).getResource(eq("C//PATH/WITH/LEADING/SLASH"));

    verify(spy, times(1)).createTemplateResource(eq(first), eq("ENCODING"));
    verify(spy, never()).createTemplateResource(eq(other), anyString());
  }


  @Test
  public void testAlwaysValidIfMatchesCacheablePatternAndNoTtlSet(
      @Mock WebApplicationContext context)
  {
    LOG.info("<-- start of test-case");

    // computeValidity is called directly without resolving anything, so the context mock needs no
    // stubbing in these validity tests.
    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});
    resolver.setCacheablePatterns(Set.of("foo"));

    // The third argument is the template name matched against the pattern sets; the literal
    // pattern "foo" matches the name "foo".
    ICacheEntryValidity validity = resolver.computeValidity(null, null, "foo", null);

    // A matching cacheable pattern with no TTL set yields an entry that never expires.
    assertThat(validity).isInstanceOf(AlwaysValidCacheEntryValidity.class);
  }

  @Test
  public void testHasTTLIfMatchesCacheablePatternAndTtlSet(
      @Mock WebApplicationContext context)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});
    resolver.setCacheablePatterns(Set.of("foo"));
    // A TTL of 666 ms must be carried unchanged into the TTLCacheEntryValidity checked below.
    resolver.setCacheTTLMs(666L);

    ICacheEntryValidity validity = resolver.computeValidity(null, null, "foo", null);

    assertThat(validity).isInstanceOf(TTLCacheEntryValidity.class);
    assertThat(((TTLCacheEntryValidity)validity).getCacheTTLMs()).isEqualTo(666L);
  }

  @Test
  public void testCacheablePatternOverwritesCacheable(
      @Mock WebApplicationContext context)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});
    resolver.setCacheablePatterns(Set.of("foo"));
    // The cacheable flag is switched off, yet the matching cacheable pattern still wins and the
    // entry stays always valid.
    resolver.setCacheable(false);

    ICacheEntryValidity validity = resolver.computeValidity(null, null, "foo", null);

    assertThat(validity).isInstanceOf(AlwaysValidCacheEntryValidity.class);
  }

  @Test
  public void testCacheablePatternOverwritesNonCacheablePattern(
      @Mock WebApplicationContext context)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});
    resolver.setCacheablePatterns(Set.of("foo"));
    // The same name sits in both pattern sets; the expected result shows the cacheable set is
    // consulted first and takes precedence.
    resolver.setNonCacheablePatterns(Set.of("foo"));
    resolver.setCacheable(false);

    ICacheEntryValidity validity = resolver.computeValidity(null, null, "foo", null);

    assertThat(validity).isInstanceOf(AlwaysValidCacheEntryValidity.class);
  }

  @Test
  public void testNonCacheablePatternOverwritesCacheable(
      @Mock WebApplicationContext context)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});
    // A matching non-cacheable pattern overrides a cacheable flag of true.
    resolver.setNonCacheablePatterns(Set.of("foo"));
    resolver.setCacheable(true);

    ICacheEntryValidity validity = resolver.computeValidity(null, null, "foo", null);

    assertThat(validity).isInstanceOf(NonCacheableCacheEntryValidity.class);
  }

  @Test
  public void testNotCacheableIfCacheableIsSetToFalse(
      @Mock WebApplicationContext context)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});
    // With no patterns at all, the cacheable flag alone decides, and false gives a non-cacheable
    // entry.
    resolver.setCacheable(false);

    ICacheEntryValidity validity = resolver.computeValidity(null, null, "foo", null);

    assertThat(validity).isInstanceOf(NonCacheableCacheEntryValidity.class);
  }

  @Test
  public void testNormalResourceIsAlwaysValidIfCacheableAndNoTtlSet(
      @Mock WebApplicationContext context)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});

    // RESOURCE is thread-local, and an earlier test on the same thread may have left an
    // HttpResource in it. Clearing it forces the plain-resource branch of computeValidity.
    HttpResourcesTemplateResolver.RESOURCE.remove();

    ICacheEntryValidity validity = resolver.computeValidity(null, null, "foo", null);

    // With no setters called, the resolver counts as cacheable, and without a TTL the entry is
    // always valid.
    assertThat(validity).isInstanceOf(AlwaysValidCacheEntryValidity.class);
  }

  @Test
  public void testNormalResourceHasTtlIfCacheableAndTtlSet(
      @Mock WebApplicationContext context)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});
    resolver.setCacheTTLMs(666L);

    HttpResourcesTemplateResolver.RESOURCE.remove();

    ICacheEntryValidity validity = resolver.computeValidity(null, null, "foo", null);

    assertThat(validity).isInstanceOf(TTLCacheEntryValidity.class);
    assertThat(((TTLCacheEntryValidity)validity).getCacheTTLMs()).isEqualTo(666L);
  }

  @Test
  public void testDoesRememberHttpResource(
      @Mock WebApplicationContext context,
      @Mock HttpResource resource)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});

    // any() makes every joined path return the HttpResource mock, so the resolved resource is
    // certain to be that mock.
    when(context.getResource(any())).thenReturn(resource);
    when(resource.exists()).thenReturn(true);

    resolver.computeTemplateResource(null, null, null, "PATH", "ENCODING", null);

    // After resolving, the HttpResource is left in RESOURCE, where a following computeValidity
    // call on the same thread can read it.
    assertThat(HttpResourcesTemplateResolver.RESOURCE.get()).isEqualTo(resource);
  }

  @Test
  public void testDoesNotRememberNonHttpResource(
      @Mock WebApplicationContext context,
      @Mock Resource resource)
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});

    when(context.getResource(any())).thenReturn(resource);
    when(resource.exists()).thenReturn(true);

    resolver.computeTemplateResource(null, null, null, "PATH", "ENCODING", null);

    // Null is expected whatever an earlier test stored, so resolving a plain Resource must clear
    // the slot rather than leave an old HttpResource behind.
    assertThat(HttpResourcesTemplateResolver.RESOURCE.get()).isNull();
  }

  @Test
  public void testRespectsCachingOfHttpResource(
      @Mock WebApplicationContext context,
      @Mock HttpResource resource) throws IOException
  {
    LOG.info("<-- start of test-case");

    HttpResourcesTemplateResolver resolver = new HttpResourcesTemplateResolver(context, new String[]{"A/"});
    resolver.setCacheable(true);

    // Setting RESOURCE by hand stands in for an earlier computeTemplateResource call that found an
    // HttpResource.
    HttpResourcesTemplateResolver.RESOURCE.set(resource);

    ICacheEntryValidity validity = resolver.computeValidity(null, null, "foo", null);

    // With an HttpResource remembered and caching on, the validity wraps that same resource, read
    // here through its package-visible field, instead of using a TTL or always-valid result.
    assertThat(validity).isInstanceOf(HttpResourceCacheEntryValidity.class);
    HttpResourceCacheEntryValidity httpResourceValidity = (HttpResourceCacheEntryValidity)validity;
    assertThat(httpResourceValidity.resource).isEqualTo(resource);
  }


  @Test
  public void testCacheEntryIsStillValidIfResourceIsNotModified(
      @Mock HttpResource resource)
  {
    LOG.info("<-- start of test-case");

    // The validity is built directly, without a resolver, so only its own logic is under test.
    ICacheEntryValidity validity = new HttpResourceCacheEntryValidity(resource);

    when(resource.isModified()).thenReturn(false);

    // An unmodified resource keeps the cached template valid.
    assertThat(validity.isCacheStillValid()).isTrue();
  }

  @Test
  public void testCacheEntryIsNoLongerValidIfResourceIsModified(
      @Mock HttpResource resource)
  {
    LOG.info("<-- start of test-case");

    ICacheEntryValidity validity = new HttpResourceCacheEntryValidity(resource);

    when(resource.isModified()).thenReturn(true);

    // Once the resource reports a modification, Thymeleaf treats the cached entry as no longer
    // valid.
    assertThat(validity.isCacheStillValid()).isFalse();
  }
}
