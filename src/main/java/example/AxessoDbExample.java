package example;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.api.client.ClientDaemon;
import models.db.AxessoDb;

/**
 * Example start: plays the host's part for AxessoDb up to the licence request, which the host's
 * stand-in refuses, so the owner ends up disconnected and disabled.
 */
public class AxessoDbExample {

	public static void main(String[] Args) {
		JEibDesign.CBClient = new ClientDaemon();
		JEibComponent Owner = new JEibComponent("AxessoOwner", null);
		AxessoDb Handler = new AxessoDb();
		Handler.initHandler(Owner, "AxessoDb", new Properties());
		Handler.initComponents(JEibDesign.CBClient);
		System.out.println("Owner " + Owner.getName() + " enabled: " + Owner.isEnabled());
		Handler.stop();
	}
}
