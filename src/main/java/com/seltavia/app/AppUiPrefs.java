/*
 * Stores the app's language and theme choices in one private SharedPreferences file and turns them
 * into UI values: translated labels, a Locale, theme colors and system bar styling. Translation
 * looks up the exact French source text in one of two maps, which the static initializer fills
 * once when the class loads. French, and any text with no entry, comes back unchanged. Each color
 * getter rereads the stored theme and picks one of three palettes: the site palette from
 * NeonPalette, a fixed light palette, or the default dark palette. applyWindow and applySafeArea
 * apply these values to an Activity window and a root view. Theme reads made before
 * migrateToSiteThemeSync has run see the unmigrated stored value.
 */
package com.seltavia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static holder for preference access, label translation and theme colors; every member is static
 * and reads state only from the preferences file, so no state is cached here.
 */
public final class AppUiPrefs {
    /**
     * The private constructor prevents instances, since the class has only static members.
     */
    private AppUiPrefs(){}

    /**
     * Both the language and the theme live in this one file, so clearing it resets both to their
     * defaults ("fr" and "site").
     */
    private static final String PREFS = "up_settings";
    private static final String KEY_LANGUAGE = "app_language";
    private static final String KEY_THEME = "app_theme";
    /**
     * The maps are keyed by the exact French text handed to t(). There is no French map because
     * t() returns the key itself when French is selected or no entry exists.
     */
    private static final Map<String,String> EN = new HashMap<>();
    private static final Map<String,String> DE = new HashMap<>();
    /**
     * Fills both maps in one call so that every French key gets an English and a German entry
     * together. A repeated key replaces the earlier values in both maps, so the last call for a
     * key is the one that counts.
     */
    private static void put(String fr, String en, String de){EN.put(fr,en);DE.put(fr,de);}

    static {
        // Keys are compared with String.equals, so accents, case, the typographic apostrophe ’
        // versus ', the ellipsis character … and spacing must match what the caller passes. Any
        // mismatch does not fail; the French text is simply shown.
        put("Menu principal","Main menu","Hauptmenü");
        put("Choisis une catégorie ou recherche directement un outil","Choose a category or search for a tool","Wähle eine Kategorie oder suche direkt nach einem Werkzeug");
        put("Rechercher dans le menu…","Search the menu…","Im Menü suchen…");
        put("Essentiel","Essentials","Wichtig");
        put("Accueil, espace joueur et alertes","Home, player area and alerts","Start, Spielerbereich und Hinweise");
        put("Accueil / Actualités","Home / News","Start / Neuigkeiten");
        put("Annonces, photos et informations","Announcements, photos and information","Ankündigungen, Fotos und Informationen");
        put("Espace joueur","Player area","Spielerbereich");
        put("Toutes mes informations essentielles","All my essential information","Alle wichtigen Informationen");
        put("Ma prochaine partie","My next game","Mein nächstes Spiel");
        put("Réservation, présence et accès rapide","Booking, attendance and quick access","Buchung, Anwesenheit und Schnellzugriff");
        put("Notifications","Notifications","Benachrichtigungen");
        put("Alertes et actions à effectuer","Alerts and actions to complete","Hinweise und ausstehende Aktionen");
        put("Réserver & venir","Book & visit","Buchen & kommen");
        put("Réservations, paiements et préparation","Bookings, payments and preparation","Buchungen, Zahlungen und Vorbereitung");
        put("Réservations","Bookings","Buchungen");
        put("Choisir une formule et une date","Choose a package and date","Paket und Datum wählen");
        put("Paiements","Payments","Zahlungen");
        put("Montants, acomptes et reste à payer","Amounts, deposits and balance due","Beträge, Anzahlungen und Restbetrag");
        put("Documents","Documents","Dokumente");
        put("Chartes, autorisations et justificatifs","Rules, permissions and supporting documents","Regeln, Genehmigungen und Nachweise");
        put("Avant de venir","Before you come","Vor dem Besuch");
        put("Checklist et préparation","Checklist and preparation","Checkliste und Vorbereitung");
        put("Mon QR code","My QR code","Mein QR-Code");
        put("Accès rapide à mon QR","Quick access to my QR code","Schnellzugriff auf meinen QR-Code");
        // This key uses the typographic apostrophe ’. A caller passing the straight ' (as in
        // "Contact d'urgence" further down) gets a different key, and the lookup misses unless
        // that exact form is also present.
        put("Liste d’attente","Waiting list","Warteliste");
        put("Sessions complètes et places libérées","Full sessions and released places","Volle Termine und frei gewordene Plätze");
        put("Adhésions","Memberships","Mitgliedschaften");
        put("Adhésion annuelle et avantages","Annual membership and benefits","Jahresmitgliedschaft und Vorteile");
        put("Communauté","Community","Community");
        put("Amis, groupes, messages et médias","Friends, groups, messages and media","Freunde, Gruppen, Nachrichten und Medien");
        put("Mes amis","My friends","Meine Freunde");
        put("Joueurs ajoutés et contacts","Added players and contacts","Hinzugefügte Spieler und Kontakte");
        put("Groupes et invitations","Groups and invitations","Gruppen und Einladungen");
        put("Équipes, groupes et invitations","Teams, groups and invitations","Teams, Gruppen und Einladungen");
        put("Messagerie","Messages","Nachrichten");
        put("Conversations privées et groupes","Private chats and groups","Private Chats und Gruppen");
        put("Galerie","Gallery","Galerie");
        put("Photos, vidéos et ajout direct","Photos, videos and direct upload","Fotos, Videos und direkter Upload");
        put("Jouer & progresser","Play & progress","Spielen & Fortschritt");
        put("Parties, événements, récompenses et scénarios","Games, events, rewards and scenarios","Spiele, Events, Belohnungen und Szenarien");
        put("Parties / Live","Games / Live","Spiele / Live");
        put("Direct, équipes, résultats et classement","Live, teams, results and rankings","Live, Teams, Ergebnisse und Rangliste");
        put("Événements","Events","Events");
        put("Voir les prochaines parties","See upcoming games","Kommende Spiele ansehen");
        put("Points et récompenses","Points and rewards","Punkte und Belohnungen");
        put("Badges, fidélité et classement","Badges, loyalty and ranking","Abzeichen, Treue und Rangliste");
        put("Tournois","Tournaments","Turniere");
        put("Compétitions et inscriptions","Competitions and registrations","Wettbewerbe und Anmeldungen");
        put("Jeux et scénarios","Games and scenarios","Spiele und Szenarien");
        put("Choisir parmi les missions","Choose from the missions","Mission auswählen");
        put("Sécurité","Safety","Sicherheit");
        put("Règlement et consignes","Rules and instructions","Regeln und Anweisungen");
        put("Compte & aide","Account & help","Konto & Hilfe");
        put("Profil, réglages et assistance","Profile, settings and support","Profil, Einstellungen und Hilfe");
        put("Mon profil","My profile","Mein Profil");
        put("Identité, avatar et préférences","Identity, avatar and preferences","Identität, Avatar und Einstellungen");
        put("Paramètres et confidentialité","Settings and privacy","Einstellungen und Datenschutz");
        put("Compte, notifications et application","Account, notifications and app","Konto, Benachrichtigungen und App");
        put("Aide et assistance","Help and support","Hilfe und Support");
        put("Guides, FAQ et signalement","Guides, FAQ and reporting","Anleitungen, FAQ und Meldungen");
        put("PARAMÈTRES","SETTINGS","EINSTELLUNGEN");
        put("Paramètres","Settings","Einstellungen");
        // This key was already put above with the same values. Because the later put replaces the
        // earlier one, an edit to the earlier occurrence alone would have no effect.
        put("Paramètres et confidentialité","Settings and privacy","Einstellungen und Datenschutz");
        put("Réglages réellement appliqués au compte et à l’application Android.","Settings actually applied to the account and Android app.","Einstellungen, die tatsächlich auf Konto und Android-App angewendet werden.");
        put("Notifications push sur ce compte","Push notifications on this account","Push-Benachrichtigungen für dieses Konto");
        put("Réservations et confirmations","Bookings and confirmations","Buchungen und Bestätigungen");
        put("Invitations et groupes","Invitations and groups","Einladungen und Gruppen");
        put("Messages","Messages","Nachrichten");
        put("Actualités / communication","News / communication","Neuigkeiten / Kommunikation");
        put("Enregistrer mes notifications","Save notification settings","Benachrichtigungseinstellungen speichern");
        put("Réglages son et vibration Android","Android sound and vibration settings","Android Ton- und Vibrationseinstellungen");
        put("Synchronisation et hors-ligne","Sync and offline","Synchronisierung und Offline");
        put("Vérification en arrière-plan","Background checks","Hintergrundprüfung");
        put("Cache local","Local cache","Lokaler Cache");
        put("Vider le cache téléchargé","Clear downloaded cache","Heruntergeladenen Cache leeren");
        put("Compte et confidentialité","Account and privacy","Konto und Datenschutz");
        put("Informations personnelles","Personal information","Persönliche Informationen");
        put("Consentements et documents","Consents and documents","Einwilligungen und Dokumente");
        put("Télécharger mes données","Download my data","Meine Daten herunterladen");
        put("Audit application / site","App / site audit","App-/Website-Audit");
        put("Langue et apparence","Language and appearance","Sprache und Darstellung");
        put("Langue Android","Android language","Android-Sprache");
        put("Thème","Theme","Design");
        put("Changer la langue","Change language","Sprache ändern");
        put("Changer le thème","Change theme","Design ändern");
        put("Push Firebase","Firebase push","Firebase Push");
        put("Configuré","Configured","Konfiguriert");
        put("À configurer","Needs configuration","Muss konfiguriert werden");
        put("Français","French","Französisch");
        put("Anglais","English","Englisch");
        put("Allemand","German","Deutsch");
        put("Sombre","Dark","Dunkel");
        put("Clair","Light","Hell");
        put("Site synchronisé","Synced with site","Mit Website synchronisiert");
        put("Annuler","Cancel","Abbrechen");
        put("Enregistrer","Save","Speichern");
        put("Modifier","Edit","Bearbeiten");
        put("Réessayer","Retry","Erneut versuchen");
        put("Fermer","Close","Schließen");
        put("Plus tard","Later","Später");
        put("Envoyer maintenant","Send now","Jetzt senden");
        put("Approuver","Approve","Genehmigen");
        put("Refuser","Reject","Ablehnen");
        put("Suspendre","Suspend","Sperren");
        put("Retour","Back","Zurück");
        put("← Retour à l’administration","← Back to administration","← Zurück zur Verwaltung");
        put("Ouvrir","Open","Öffnen");
        // The two spaces before the arrow are part of the key, so this entry is separate from
        // plain "Ouvrir" and only matches callers that pass the same spacing.
        put("Ouvrir  →","Open  →","Öffnen  →");
        put("Ouvrir la gestion complète sur le site","Open full management on the site","Vollständige Verwaltung auf der Website öffnen");
        put("Aucune donnée","No data","Keine Daten");
        put("Chargement…","Loading…","Laden…");
        put("Chargement des données…","Loading data…","Daten werden geladen…");
        put("Synchronisation…","Syncing…","Synchronisierung…");
        put("Administration","Administration","Verwaltung");
        put("Tous les outils administrateur rangés par catégorie","All admin tools grouped by category","Alle Verwaltungswerkzeuge nach Kategorie");
        put("Tableau de bord","Dashboard","Übersicht");
        put("Vue générale et accès rapides","Overview and quick access","Übersicht und Schnellzugriff");
        put("Terrain","Field","Spielfeld");
        put("Scanner un QR","Scan a QR code","QR-Code scannen");
        put("Contrôle d’arrivée et présence","Arrival and attendance control","Ankunfts- und Anwesenheitskontrolle");
        put("Partie en direct","Live game","Live-Spiel");
        put("Score et arbitrage LIVE","LIVE score and refereeing","LIVE-Punktestand und Schiedsrichter");
        put("À valider","To review","Zu prüfen");
        put("Centre de validation","Review center","Prüfzentrum");
        put("Toutes les actions en attente","All pending actions","Alle ausstehenden Aktionen");
        put("Nouveaux arrivants","New accounts","Neue Konten");
        put("Valider ou refuser les comptes","Approve or reject accounts","Konten genehmigen oder ablehnen");
        put("Nouvelles réservations","New bookings","Neue Buchungen");
        put("Demandes de parties","Game requests","Spielanfragen");
        put("Modifications","Changes","Änderungen");
        put("Comparer avant et après","Compare before and after","Vorher und nachher vergleichen");
        put("Joueurs","Players","Spieler");
        put("Tous les joueurs","All players","Alle Spieler");
        put("Recherche et fiches","Search and profiles","Suche und Profile");
        put("Dossiers mineurs","Minor files","Minderjährigen-Akten");
        put("Autorisations parentales à vérifier","Parental permissions to review","Elterliche Genehmigungen prüfen");
        put("Absences et blocages","Absences and blocks","Abwesenheiten und Sperren");
        put("Compteurs, notes et réautorisation","Counters, notes and re-authorization","Zähler, Notizen und erneute Freigabe");
        put("À venir","Upcoming","Bevorstehend");
        put("Planning et gestion","Schedule and management","Planung und Verwaltung");
        put("Confirmations","Confirmations","Bestätigungen");
        put("À envoyer, en attente et reçues","To send, pending and received","Zu senden, ausstehend und erhalten");
        put("Historique","History","Verlauf");
        put("Réservations terminées","Completed bookings","Abgeschlossene Buchungen");
        put("Parties & tournois","Games & tournaments","Spiele & Turniere");
        put("Partie en cours","Current game","Laufendes Spiel");
        put("Sessions","Sessions","Termine");
        put("Prochaines parties et historique","Upcoming games and history","Kommende Spiele und Verlauf");
        put("Gestion des tournois","Tournament management","Turnierverwaltung");
        put("Création et inscriptions","Creation and registrations","Erstellung und Anmeldungen");
        put("Communications","Communications","Kommunikation");
        put("Centre de communication","Communication center","Kommunikationszentrum");
        put("Confirmations, rappels et historique","Confirmations, reminders and history","Bestätigungen, Erinnerungen und Verlauf");
        put("Push et préférences","Push and preferences","Push und Einstellungen");
        put("Gestion","Management","Verwaltung");
        put("Caisse hors ligne","Offline till","Offline-Kasse");
        put("Brouillons puis synchronisation","Drafts then sync","Entwürfe, danach Synchronisierung");
        put("Comptabilité","Accounting","Buchhaltung");
        put("Recettes, dépenses et exports","Income, expenses and exports","Einnahmen, Ausgaben und Exporte");
        put("Stocks","Stock","Bestand");
        put("Mouvements et alertes","Movements and alerts","Bewegungen und Warnungen");
        put("Matériel prêté","Loaned equipment","Verliehene Ausrüstung");
        put("Attribution et restitution","Assignment and return","Ausgabe und Rückgabe");
        put("Incidents / Premiers secours","Incidents / First aid","Vorfälle / Erste Hilfe");
        put("Fiches et suivi","Records and follow-up","Berichte und Nachverfolgung");
        put("Galerie / Actualités","Gallery / News","Galerie / Neuigkeiten");
        put("Photos, vidéos et publications","Photos, videos and posts","Fotos, Videos und Beiträge");
        put("Statistiques","Statistics","Statistiken");
        put("Fréquentation et résultats","Attendance and results","Besuche und Ergebnisse");
        put("Points et récompenses","Points and rewards","Punkte und Belohnungen");
        put("Règles et fidélité","Rules and loyalty","Regeln und Treue");
        put("Paramètres généraux","General settings","Allgemeine Einstellungen");
        put("Capacités et règles métier","Capacity and business rules","Kapazitäten und Geschäftsregeln");
        put("Historique administrateur","Admin history","Admin-Verlauf");
        put("Journal des actions","Action log","Aktionsprotokoll");
        put("Studio & sauvegardes","Studio & backups","Studio & Sicherungen");
        put("Sauvegardes","Backups","Sicherungen");
        put("Inventaire des données à protéger","Inventory of data to protect","Inventar der zu schützenden Daten");
        put("CONSULTATION","READ ONLY","NUR LESEN");
        put("SYNCHRONISATION","SYNC","SYNCHRONISIERUNG");
        put("ACTIONS RÉELLES","LIVE ACTIONS","ECHTE AKTIONEN");
        put("Prénom","First name","Vorname");
        put("Nom","Last name","Nachname");
        put("Pseudo","Nickname","Spitzname");
        put("Téléphone","Phone","Telefon");
        put("Date de naissance","Date of birth","Geburtsdatum");
        put("Adresse","Address","Adresse");
        put("Code postal","Postal code","Postleitzahl");
        put("Ville","City","Stadt");
        put("Contact d'urgence","Emergency contact","Notfallkontakt");
        // Two different French keys may map to the same translation; the maps only need unique
        // keys, not unique values.
        put("Personne à contacter en urgence","Emergency contact","Notfallkontakt");
        put("Niveau","Level","Niveau");
        put("Équipement","Equipment","Ausrüstung");
        put("Statut","Status","Status");
        put("Valeur","Value","Wert");
        put("Référence","Reference","Referenz");
        put("Créneau","Time slot","Zeitfenster");
        put("Joueurs","Players","Spieler");
        put("Réservation","Booking","Buchung");
        put("Confirmation","Confirmation","Bestätigung");
        put("E-mail","Email","E-Mail");
        put("Rôle","Role","Rolle");
        put("Membres","Members","Mitglieder");
        put("Connexion / inscription","Sign in / register","Anmelden / Registrieren");
        put("Crée ton compte sur le site puis l'application prendra automatiquement le relais.","Create your account on the site, then the app will automatically take over.","Erstelle dein Konto auf der Website; anschließend übernimmt die App automatisch.");
        put("●  Connexion sécurisée au site Unité Paintball","●  Secure connection to the Zéphyr Arena site","●  Sichere Verbindung zur Zéphyr-Arena-Website");
        put("Chargement de l'inscription / connexion…","Loading sign-in / registration…","Anmeldung / Registrierung wird geladen…");
        put("Une fois ton compte créé ou connecté, l'application s'ouvrira automatiquement.","Once your account is created or signed in, the app will open automatically.","Sobald dein Konto erstellt oder angemeldet ist, öffnet sich die App automatisch.");
        put("Connexion au site impossible. Vérifie Internet puis réessaie.","Unable to connect to the site. Check your internet connection and try again.","Verbindung zur Website nicht möglich. Prüfe deine Internetverbindung und versuche es erneut.");
        put("Compte reconnu. Ouverture de l'application…","Account recognized. Opening the app…","Konto erkannt. App wird geöffnet…");
        put("Scanner QR joueur","Scan player QR","Spieler-QR scannen");
        put("Prêt à scanner…","Ready to scan…","Bereit zum Scannen…");
        // This is a repeat of an earlier key with identical values; the last put wins.
        put("Scanner un QR","Scan a QR code","QR-Code scannen");
        put("Valider la présence","Confirm attendance","Anwesenheit bestätigen");
        put("Scanne le QR Unité Paintball","Scan the Zéphyr Arena QR code","Scanne den Zéphyr-Arena-QR-Code");
        put("Scan annulé.","Scan cancelled.","Scan abgebrochen.");
        put("Vérification du joueur…","Checking player…","Spieler wird geprüft…");
        put("QR non reconnu.","QR code not recognized.","QR-Code nicht erkannt.");
        put("QR reconnu · vérifie les informations avant validation.","QR recognized · check the information before confirming.","QR erkannt · prüfe die Angaben vor der Bestätigung.");
        put("DÉJÀ VALIDÉ","ALREADY CONFIRMED","BEREITS BESTÄTIGT");
        put("JOUEUR TROUVÉ","PLAYER FOUND","SPIELER GEFUNDEN");
        put("Groupe","Group","Gruppe");
        put("Prix attendu","Expected price","Erwarteter Preis");
        put("Valider la présence ?","Confirm attendance?","Anwesenheit bestätigen?");
        put("Valider","Confirm","Bestätigen");
        put("Éditeur visuel","Visual editor","Visueller Editor");
        put("Enregistrer","Save","Speichern");
        put("Automatisations","Automations","Automatisierungen");
        put("Pages","Pages","Seiten");
        put("Menus","Menus","Menüs");
        put("Formulaires","Forms","Formulare");
        put("Tarifs","Pricing","Preise");
        put("Historique","History","Verlauf");
        put("Aucun bloc sélectionné","No block selected","Kein Block ausgewählt");
        put("Touchez un bloc pour le régler","Tap a block to configure it","Tippe auf einen Block, um ihn einzustellen");
        put("Nom, type, sorties et actions du bloc apparaîtront ici.","The block name, type, outputs and actions will appear here.","Name, Typ, Ausgänge und Aktionen des Blocks erscheinen hier.");
        put("▶ Tester","▶ Test","▶ Testen");
        put("Brouillon","Draft","Entwurf");
        put("Publier","Publish","Veröffentlichen");
        put("Bibliothèque d’actions existantes","Existing action library","Bibliothek vorhandener Aktionen");
        put("Action personnalisée","Custom action","Benutzerdefinierte Aktion");
        put("Vérifier disponibilité","Check availability","Verfügbarkeit prüfen");
        put("Calculer tarif","Calculate price","Preis berechnen");
        put("Créer réservation","Create booking","Reservierung erstellen");
        put("Créer QR Code","Create QR code","QR-Code erstellen");
        put("Check-in joueur","Player check-in","Spieler-Check-in");
        put("Envoyer notification","Send notification","Benachrichtigung senden");
        put("Envoyer message","Send message","Nachricht senden");
        put("Ajouter points / badge","Add points / badge","Punkte / Abzeichen hinzufügen");
        put("Inscrire participation","Add participation","Teilnahme hinzufügen");
        put("Valider adhésion","Approve membership","Mitgliedschaft bestätigen");
        put("Mettre en liste d’attente","Add to waitlist","Zur Warteliste hinzufügen");
        put("Mettre à jour stock","Update stock","Bestand aktualisieren");
        put("Créer incident","Create incident","Vorfall erstellen");
        put("Action","Action","Aktion");
        put("Déclencheur","Trigger","Auslöser");
        put("Condition","Condition","Bedingung");
        put("Attente","Wait","Warten");
        put("Validation admin","Admin approval","Admin-Freigabe");
        put("Boucle","Loop","Schleife");
        put("Sous-flux","Sub-flow","Unterablauf");
        put("Variable","Variable","Variable");

        put("Télécharger le justificatif","Download supporting document","Beleg herunterladen");
        put("Type","Type","Typ");
        put("Écriture","Entry","Buchung");
        put("Aucun document","No document","Kein Dokument");
        put("Aucun reçu, facture ou avoir n’est actuellement enregistré dans la comptabilité du site.","No receipt, invoice or credit note is currently recorded in the site's accounting.","Derzeit ist kein Beleg, keine Rechnung oder Gutschrift in der Buchhaltung der Website erfasst.");


        // The whole paragraph is one key, so changing even one character in the caller's French
        // text makes the lookup miss, and the French paragraph is displayed in every language.
        put("La langue sélectionnée traduit la coque native, la navigation, les réglages et les libellés connus. Les textes métier dynamiques renvoyés par le site restent affichés tels que fournis par le serveur. Par défaut, les couleurs suivent le thème public du site. Les modes clair/sombre locaux restent des options de secours manuelles.","The selected language translates the native shell, navigation, settings and known labels. Dynamic business text returned by the site remains as provided by the server. The light/dark theme is applied locally to the native interface.","Die gewählte Sprache übersetzt die native Oberfläche, Navigation, Einstellungen und bekannte Bezeichnungen. Dynamische Fachtexte der Website bleiben in der vom Server gelieferten Sprache. Das helle/dunkle Design wird lokal auf die native Oberfläche angewendet.");
        put("Choisis les catégories enregistrées côté serveur. Le son détaillé de chaque canal reste réglable dans Android.","Choose the categories saved on the server. Detailed sound settings for each channel remain adjustable in Android.","Wähle die auf dem Server gespeicherten Kategorien. Die detaillierten Toneinstellungen jedes Kanals bleiben in Android einstellbar.");
        // This and the next entry repeat keys already set in the settings block; the values are
        // identical, so either occurrence could be removed without changing lookups.
        put("Synchronisation et hors-ligne","Sync and offline","Synchronisierung und Offline");
        put("Compte et confidentialité","Account and privacy","Konto und Datenschutz");

        // installateur 4K des badges
        put("Téléchargement","Downloading","Download");
        put("Vérification","Verifying","Überprüfung");
        put("Installation","Installing","Installation");
        put("Activé","Active","Aktiviert");
        put("Erreur","Error","Fehler");
        put("PACK BADGES 4K","4K BADGE PACK","4K-ABZEICHENPAKET");
        put("✓ Qualité 4K installée","✓ 4K quality installed","✓ 4K-Qualität installiert");
        put("Qualité 4K optionnelle","Optional 4K quality","Optionale 4K-Qualität");
        put("SUPPRIMER LE PACK 4K","REMOVE 4K PACK","4K-PAKET ENTFERNEN");
        put("TÉLÉCHARGER ET INSTALLER LE PACK 4K","DOWNLOAD AND INSTALL 4K PACK","4K-PAKET HERUNTERLADEN UND INSTALLIEREN");
        put("SUPPRESSION…","REMOVING…","WIRD ENTFERNT…");
        put("TÉLÉCHARGEMENT…","DOWNLOADING…","DOWNLOAD…");
        // The uppercase form is a different key from "Réessayer", because lookups are
        // case-sensitive. Each casing a screen uses needs its own entry.
        put("RÉESSAYER","RETRY","ERNEUT VERSUCHEN");
        put("24 badges existants · mêmes identifiants et mêmes déblocages · seuls les visuels passent en 4096 px.","24 existing badges · same IDs and unlocks · visuals upgraded to 4096 px.","24 bestehende Abzeichen · gleiche IDs und Freischaltungen · Bilder in 4096 px.");
    }

    /**
     * Android hands back the same cached SharedPreferences instance for a given name within a
     * process, so every getter calling this reads from memory rather than reopening the file.
     */
    public static SharedPreferences prefs(Context c){return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);}
    /**
     * Returns "fr" until setLanguage has stored a value.
     */
    public static String language(Context c){return prefs(c).getString(KEY_LANGUAGE,"fr");}
    /**
     * Normalizes the input before storing: anything other than exactly "en" or "de" becomes "fr",
     * including null, "EN" or "es". apply() writes to disk asynchronously, but the in-memory value
     * changes at once, so language() called right after sees it.
     */
    public static void setLanguage(Context c,String v){if(!"en".equals(v)&&!"de".equals(v))v="fr";prefs(c).edit().putString(KEY_LANGUAGE,v).apply();}
    /**
     * Defaults to "site", so a fresh install follows the site palette.
     */
    public static String theme(Context c){return prefs(c).getString(KEY_THEME,"site");}
    /**
     * Only "light", "dark" and "site" are kept; any other value, null included, is stored as
     * "site".
     */
    public static void setTheme(Context c,String v){if(!"light".equals(v)&&!"dark".equals(v)&&!"site".equals(v))v="site";prefs(c).edit().putString(KEY_THEME,v).apply();}
    /**
     * This is true only for "light". A stored "dark", or any unexpected value written outside
     * setTheme, is neither light nor site, so the color getters fall through to their dark branch.
     */
    public static boolean isLight(Context c){return "light".equals(theme(c));}
    public static boolean followsSiteTheme(Context c){return "site".equals(theme(c));}

    /**
     * Migration exécutée une seule fois : le thème passe en synchronisation avec le site,
     * sauf si un réglage local "light" a déjà été choisi (l’ancienne valeur par défaut était "dark").
     */
    public static void migrateToSiteThemeSync(Context c){
        SharedPreferences sp=prefs(c);
        // The stored flag makes the migration run only once. Later calls return here even if the
        // user has since picked "dark" again.
        if(sp.getBoolean("site_theme_sync_migrated_236",false)) return;
        // The fallback here is "dark", not theme()'s "site", so an absent key goes through the
        // same rule as an explicit "dark" and also ends up as "site".
        String v=sp.getString(KEY_THEME,"dark");
        // Only "light" survives; "dark", "site" or any other value is rewritten to "site".
        if(!"light".equals(v)) v="site";
        // The theme and the flag are written in one edit, so the flag is never recorded without
        // the new theme value.
        sp.edit().putString(KEY_THEME,v).putBoolean("site_theme_sync_migrated_236",true).apply();
    }
    /**
     * Each language name is returned in its own language and is not passed through t(). Any value
     * other than "en" or "de" is labelled French, matching setLanguage's fallback.
     */
    public static String languageLabel(Context c){String l=language(c);return "en".equals(l)?"English":"de".equals(l)?"Deutsch":"Français";}
    /**
     * The label goes through t(), so it follows the chosen language.
     */
    public static String themeLabel(Context c){return t(c,followsSiteTheme(c)?"Site synchronisé":isLight(c)?"Clair":"Sombre");}
    /**
     * The mapping is "de" to Germany, "en" to the UK, and everything else to France, which keeps
     * the locale consistent with the label and translation fallbacks.
     */
    public static Locale locale(Context c){String l=language(c);return "de".equals(l)?Locale.GERMANY:"en".equals(l)?Locale.UK:Locale.FRANCE;}

    public static String t(Context c,String fr){
        // Null and empty strings are returned as they are, before preferences are read, so callers
        // can pass optional labels safely.
        if(fr==null||fr.isEmpty())return fr;String l=language(c);String out=null;
        // For "fr", or any other stored value, neither map is consulted, so out stays null and the
        // input is returned.
        if("en".equals(l))out=EN.get(fr);else if("de".equals(l))out=DE.get(fr);
        // A miss in the selected map falls back to the French source text rather than to English.
        return out!=null?out:fr;
    }

    /**
     * Every color getter follows the same three-way choice. The site theme takes the NeonPalette
     * site value, "light" takes a fixed color, and anything else takes NeonPalette's DEFAULT_
     * value. A new color getter should keep the same order so it agrees with applyWindow.
     */
    public static int bg(Context c){return followsSiteTheme(c)?NeonPalette.BG:(isLight(c)?Color.rgb(244,247,242):NeonPalette.DEFAULT_BG);}
    public static int card(Context c){return followsSiteTheme(c)?NeonPalette.SURFACE:(isLight(c)?Color.WHITE:NeonPalette.DEFAULT_SURFACE);}
    public static int card2(Context c){return followsSiteTheme(c)?NeonPalette.SURFACE_ALT:(isLight(c)?Color.rgb(233,240,234):NeonPalette.DEFAULT_SURFACE_ALT);}
    public static int primary(Context c){return followsSiteTheme(c)?NeonPalette.GREEN:(isLight(c)?Color.rgb(82,117,0):NeonPalette.DEFAULT_GREEN);}
    public static int primaryText(Context c){return followsSiteTheme(c)?NeonPalette.PRIMARY_TEXT:(isLight(c)?Color.WHITE:NeonPalette.DEFAULT_BG_DEEP);}
    public static int accent(Context c){return followsSiteTheme(c)?NeonPalette.CYAN:(isLight(c)?Color.rgb(0,132,148):NeonPalette.DEFAULT_CYAN);}
    /**
     * In site mode the dark accent is derived from the site cyan rather than stored. Each channel
     * is scaled by 0.55, so a channel of 200 becomes 110.
     */
    public static int accentDark(Context c){return followsSiteTheme(c)?darken(NeonPalette.CYAN,0.55f):(isLight(c)?Color.rgb(0,92,104):Color.rgb(14,119,132));}
    public static int text(Context c){return followsSiteTheme(c)?NeonPalette.TEXT:(isLight(c)?Color.rgb(17,32,24):NeonPalette.DEFAULT_TEXT);}
    public static int muted(Context c){return followsSiteTheme(c)?NeonPalette.MUTED:(isLight(c)?Color.rgb(88,105,96):NeonPalette.DEFAULT_MUTED);}
    /**
     * The dark-theme stroke is white at alpha 26 of 255, about 10% opacity. It blends with
     * whatever surface lies beneath it instead of being a fixed gray.
     */
    public static int stroke(Context c){return followsSiteTheme(c)?NeonPalette.STROKE:(isLight(c)?Color.rgb(198,211,201):Color.argb(26,255,255,255));}

    /**
     * Multiplies each RGB channel by factor and rounds, for example 0.55 × 131 = 72.05, which
     * rounds to 72. The result is always opaque because Color.rgb drops the input alpha. The
     * factor is expected between 0 and 1 so that channels stay within 0 to 255.
     */
    private static int darken(int color,float factor){return Color.rgb(Math.round(Color.red(color)*factor),Math.round(Color.green(color)*factor),Math.round(Color.blue(color)*factor));}
    /**
     * Weighted luma with the 0.299/0.587/0.114 channel weights. A background of (244,247,242)
     * scores about 72.96 + 144.99 + 27.59 = 245.5, above 165, so it counts as light; pure black
     * scores 0 and counts as dark.
     */
    private static boolean lightChrome(Context c){int bg=bg(c);double luminance=(Color.red(bg)*0.299d)+(Color.green(bg)*0.587d)+(Color.blue(bg)*0.114d);return luminance>165d;}

    /** Ajoute les marges des barres système au padding d’origine de la vue. */
    public static void applySafeArea(View root){
        // A null view is ignored rather than throwing.
        if(root==null)return;
        // The original padding is captured once, before any insets arrive. Each later inset
        // dispatch then recomputes from this base instead of adding insets on top of padding that
        // already includes them. For the same reason, a second call on the same view would capture
        // the already-inset padding as its base.
        int left=root.getPaddingLeft();
        int top=root.getPaddingTop();
        int right=root.getPaddingRight();
        int bottom=root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((v,insets)->{
            // Negative inset values are clamped to 0, so padding never shrinks below the original.
            v.setPadding(left+Math.max(0,insets.getSystemWindowInsetLeft()),top+Math.max(0,insets.getSystemWindowInsetTop()),right+Math.max(0,insets.getSystemWindowInsetRight()),bottom+Math.max(0,insets.getSystemWindowInsetBottom()));
            // The insets are returned unconsumed, so child views also receive them.
            return insets;
        });
        // This forces a new inset dispatch, so padding is applied even if the window delivered its
        // insets before the listener was attached.
        root.requestApplyInsets();
    }

    public static void applyWindow(Activity a){
        // In site mode, icon contrast is decided from the actual site background's luminance,
        // because the theme value alone says nothing about how bright the site colors are.
        // Otherwise the stored light or dark choice decides.
        boolean light=followsSiteTheme(a)?lightChrome(a):isLight(a);
        // The status and navigation bars take the same background as the screen, so the bars blend
        // into the content.
        a.getWindow().setStatusBarColor(bg(a));
        a.getWindow().setNavigationBarColor(bg(a));
        // The current visibility flags are read first so that unrelated flags set elsewhere
        // survive. Each light flag is then set or cleared explicitly, so switching from light to
        // dark removes the dark-icon styling.
        int flags=a.getWindow().getDecorView().getSystemUiVisibility();
        if(light)flags|=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;else flags&=~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if(light)flags|=View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;else flags&=~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        a.getWindow().getDecorView().setSystemUiVisibility(flags);
    }
}
