/*
 * Integration checks of the web pages over HTTP: the database list with its links, a database's
 * table list, deleting a database through its link, and the served stylesheet and script.
 */
package com.calderen.database.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calderen.database.TestDatabase;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * Runs against the application that Jetty starts for the integration tests, as a visitor with a
 * cookie-keeping client.
 */
public class WebIT {

   private static final String BASE = "http://localhost:8080";
   /**
    * JUnit builds a new instance per test, so cookies carry over only between requests of one
    * test.
    */
   private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

   private HttpResponse<String> get(String path) throws Exception {
      HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(),
            HttpResponse.BodyHandlers.ofString());
      // Every page fetched through this helper must answer 200; the path is the failure message.
      assertEquals(path, 200, response.statusCode());
      return response;
   }

   @Test
   public void databasesListsTheServersDatabases() throws Exception {
      String page = get("/databases").body();
      assertTrue(page, page.contains("<a href=\"/db/backend\">backend</a>"));
      assertTrue(page, page.contains("href=\"/databases/delete?name=backend\""));
      assertTrue(page, page.contains("href=\"/css\"") && page.contains("src=\"/js\""));
      // /databases/databases must give exactly the same page as /databases.
      assertEquals(page, get("/databases/databases").body());
   }

   @Test
   public void aDatabaseLinkListsItsTables() throws Exception {
      get("/databases");
      String page = get("/db/backend").body();
      assertTrue(page, page.contains("<h1>backend</h1>"));
      assertTrue(page, page.contains("<td>prepared_statement</td>"));
      assertTrue(page, page.contains("href=\"/databases\""));
   }

   @Test
   public void aNameWithNoDatabaseGivesThePageWithNoTables() throws Exception {
      get("/databases");
      String page = get("/db/no_such_database").body();
      assertTrue(page, page.contains("<h1>no_such_database</h1>"));
      // An unknown name still answers 200 with its heading, and no table cell appears.
      assertFalse(page, page.contains("<td>"));
   }

   @Test
   public void deleteDropsTheDatabase() throws Exception {
      TestDatabase.createScratch("web_test", "CREATE TABLE t (id INT)");
      assertTrue(get("/databases").body().contains(">web_test<"));
      // The delete link answers with the list page, which no longer names the dropped database.
      String page = get("/databases/delete?name=web_test").body();
      assertTrue(page, page.contains(">backend<"));
      assertFalse(page, page.contains("web_test"));
   }

   @Test
   public void deleteWithNoNameLeavesTheList() throws Exception {
      String before = get("/databases").body();
      // Without a name parameter the delete page is the unchanged list.
      assertEquals(before, get("/databases/delete").body());
   }

   @Test
   public void stylesheetAndScriptAreServedWithTheirTypes() throws Exception {
      HttpResponse<String> css = get("/css");
      assertTrue(css.headers().firstValue("Content-Type").get().startsWith("text/css"));
      // Each resource is checked by its Content-Type prefix and a piece of its text; the script
      // must contain a selector for drop links and a confirm call.
      assertTrue(css.body(), css.body().contains("a.drop {"));
      HttpResponse<String> js = get("/js");
      assertTrue(js.headers().firstValue("Content-Type").get().startsWith("text/javascript"));
      assertTrue(js.body(), js.body().contains("querySelectorAll('a.drop')") && js.body().contains("confirm("));
   }
}
