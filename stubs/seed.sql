-- Sample data of the server stub: what the company's system keeps for two sales reps' tours
-- (users 101 and 102), loaded after tura.sql and server.sql. Dates are relative to the day the stub
-- starts; invoice and order values are summed from their lines at the end.

INSERT INTO UZYTKOWNICY (ID_UZYTKOWNIKA, NAZWA) VALUES
  ('101', 'Jan Kowalski'),
  ('102', 'Anna Nowak');

-- Shared KONFIG rows; KONFIG_UZYTKOWNIKA below fills the per-user values.
INSERT INTO KONFIG (KONFIG_ID, GRUPA, NAZWA, WARTOSC, TYP, CZY_WYSWIETLAC, CZY_EDYTOWALNE, CZY_HASLO, OPIS_KROTKI, OPIS_DLUGI) VALUES
  (1, 'OGOLNE', 'OGOLNE_ID_MAGAZYNU_GLOWNEGO', '', 'T', 1, 0, 0, 'Magazyn główny', 'Magazyn, z którego pochodzi towar w samochodzie'),
  (2, 'OGOLNE', 'OGOLNE_ID_MAGAZYNU_ZAMOWIEN', 'MG01', 'T', 1, 0, 0, 'Magazyn zamówień', 'Magazyn realizujący zamówienia odbiorców'),
  (3, 'TURA', 'TURA_ALT_TURY', '', 'T', 1, 0, 0, 'Tura', 'Klucz tury w systemie firmy'),
  (4, 'TURA', 'TURA_ID_CSK', '', 'T', 1, 0, 0, 'ID CSK', 'Identyfikator przedstawiciela w CSK'),
  (5, 'KONTRAHENT', 'KONTRAHENT_NAZWA_PELNA', '', 'T', 1, 0, 0, 'Przedstawiciel', 'Nazwa przedstawiciela handlowego'),
  (6, 'KONTRAHENT', 'KONTRAHENT_ID_GRUPY_CEN', '1', 'I', 1, 0, 0, 'Cennik', 'Domyślny cennik sprzedaży'),
  (7, 'KONTRAHENT', 'KONTRAHENT_NUMER_KOLEJNY_FV', '1', 'I', 1, 1, 0, 'Numer FV', 'Pierwszy numer faktury w turze'),
  (8, 'KONTRAHENT', 'KONTRAHENT_NUMER_KOLEJNY_WZ', '1', 'I', 1, 1, 0, 'Numer WZ', 'Pierwszy numer WZ w turze'),
  (9, 'KONTRAHENT', 'KONTRAHENT_NUMER_KOLEJNY_ZO', '1', 'I', 1, 1, 0, 'Numer ZO', 'Pierwszy numer zamówienia w turze'),
  (10, 'KONTRAHENT', 'KONTRAHENT_NUMER_KOLEJNY_KP', '1', 'I', 1, 1, 0, 'Numer KP', 'Pierwszy numer KP w turze'),
  (11, 'KONTRAHENT', 'KONTRAHENT_FORMAT_NUMERU_FV', 'FV $NUMER/$MAGAZYN/$MIESIAC/$ROK', 'T', 1, 0, 0, 'Format FV', 'Format numeru faktury'),
  (12, 'KONTRAHENT', 'KONTRAHENT_FORMAT_NUMERU_WZ', 'WZ $NUMER/$MAGAZYN/$MIESIAC/$ROK', 'T', 1, 0, 0, 'Format WZ', 'Format numeru WZ'),
  (13, 'KONTRAHENT', 'KONTRAHENT_FORMAT_NUMERU_ZO', 'ZO $NUMER/$MAGAZYN/$ROK', 'T', 1, 0, 0, 'Format ZO', 'Format numeru zamówienia'),
  (14, 'KONTRAHENT', 'KONTRAHENT_FORMAT_NUMERU_KP', 'KP $NUMER/$SYMBOL_KASY/$ROK', 'T', 1, 0, 0, 'Format KP', 'Format numeru KP'),
  (15, 'KONTRAHENT', 'KONTRAHENT_REJESTR_SPRZEDAZY', 'SPR', 'T', 1, 0, 0, 'Rejestr', 'Rejestr sprzedaży'),
  (16, 'KONTRAHENT', 'KONTRAHENT_SYMBOL_MAGAZYNU', '', 'T', 1, 0, 0, 'Symbol magazynu', 'Symbol magazynu w numerach dokumentów'),
  (17, 'KONTRAHENT', 'KONTRAHENT_SYMBOL_KASY', '', 'T', 1, 0, 0, 'Symbol kasy', 'Symbol kasy w numerach KP'),
  (18, 'KONTRAHENT', 'KONTRAHENT_KOD_MPZ', 'MPZ01', 'T', 1, 0, 0, 'MPZ', 'Kod miejsca powstania zysku');

INSERT INTO KONFIG_UZYTKOWNIKA (ID_UZYTKOWNIKA, NAZWA, WARTOSC) VALUES
  ('101', 'OGOLNE_ID_MAGAZYNU_GLOWNEGO', 'V01'),
  ('101', 'OGOLNE_ID_MAGAZYNU_ZAMOWIEN', 'MG01'),
  ('101', 'TURA_ALT_TURY', 'TURA-101'),
  ('101', 'TURA_ID_CSK', 'CSK-P101'),
  ('101', 'KONTRAHENT_NAZWA_PELNA', 'Jan Kowalski - samochód V01'),
  ('101', 'KONTRAHENT_SYMBOL_MAGAZYNU', 'V01'),
  ('101', 'KONTRAHENT_SYMBOL_KASY', 'K101'),
  ('102', 'OGOLNE_ID_MAGAZYNU_GLOWNEGO', 'V02'),
  ('102', 'OGOLNE_ID_MAGAZYNU_ZAMOWIEN', 'MG02'),
  ('102', 'TURA_ALT_TURY', 'TURA-102'),
  ('102', 'TURA_ID_CSK', 'CSK-P102'),
  ('102', 'KONTRAHENT_NAZWA_PELNA', 'Anna Nowak - samochód V02'),
  ('102', 'KONTRAHENT_ID_GRUPY_CEN', '2'),
  ('102', 'KONTRAHENT_SYMBOL_MAGAZYNU', 'V02'),
  ('102', 'KONTRAHENT_SYMBOL_KASY', 'K102');

-- MG02 is blocked: orders asking for a reservation there are taken without one.
INSERT INTO MAGAZYNY (ID_MAGAZYNU, NAZWA, CZY_ZABLOKOWANY) VALUES
  ('V01', 'Samochód V01', 0),
  ('V02', 'Samochód V02', 0),
  ('MG01', 'Magazyn centralny Warszawa', 0),
  ('MG02', 'Magazyn Kraków', 1);

INSERT INTO SL_FORM_PLATNOSCI (SL_FORM_PLATNOSCI_ID, NAZWA, NATYCHMIASTOWA_ZAPLATA) VALUES
  (1, 'gotówka', 1),
  (2, 'przelew', 0);

-- Stock columns are filled per user from STAN_MAGAZYNU when the tour file is made.
INSERT INTO TOWARY (TOWARY_ID, ID_TOWARU, SYMBOL, NAZWA_TOWARU, KOD_KRESKOWY, J_EWIDENCYJNA, STATUS_TOWARU, NAZWA_VAT, STAWKA_VAT,
                    ILOSC_PIERWOTNA, ILOSC_DOSTEPNA, ILOSC_DOSTEPNA_MG, DATA_STANU_MG, CZY_ZEZWALAC_NA_RABAT, CZY_CENA_OTWARTA, CZY_ILOSC_ULAMKOWA, PKWIU) VALUES
  (1, 'T0001', 'WODA-05', 'Woda mineralna niegazowana 0,5 l', '5901234560012', 'szt', 'T', '23', '23.00', 0, 0, NULL, NULL, 1, 0, 0, '11.07.11.0'),
  (2, 'T0002', 'WODA-15', 'Woda mineralna gazowana 1,5 l', '5901234560029', 'szt', 'T', '23', '23.00', 0, 0, NULL, NULL, 1, 0, 0, '11.07.11.0'),
  (3, 'T0003', 'SOK-POM-1', 'Sok pomarańczowy 100% 1 l', '5901234560036', 'szt', 'T', '5', '5.00', 0, 0, NULL, NULL, 1, 0, 0, '10.32.14.0'),
  (4, 'T0004', 'BATON-CZEK', 'Baton czekoladowy 50 g', '5901234560043', 'szt', 'T', '23', '23.00', 0, 0, NULL, NULL, 1, 0, 0, '10.82.22.0'),
  (5, 'T0005', 'KAWA-ZIAR-1', 'Kawa ziarnista 1 kg', '5901234560050', 'szt', 'T', '23', '23.00', 0, 0, NULL, NULL, 0, 1, 0, '10.83.11.0'),
  (6, 'T0006', 'CUKIER-LUZ', 'Cukier biały (luz)', '2000000000060', 'kg', 'T', '5', '5.00', 0, 0, NULL, NULL, 1, 0, 1, '10.81.12.0');

INSERT INTO STANY (ID_MAGAZYNU, TOWARY_ID, ILOSC) VALUES
  ('V01', 1, 120), ('V01', 2, 60), ('V01', 3, 40), ('V01', 4, 200), ('V01', 5, 15), ('V01', 6, 50.5),
  ('V02', 1, 80), ('V02', 2, 40), ('V02', 3, 30), ('V02', 4, 150), ('V02', 5, 10), ('V02', 6, 25),
  ('MG01', 1, 2400), ('MG01', 2, 1800), ('MG01', 3, 600), ('MG01', 4, 5000), ('MG01', 5, 240), ('MG01', 6, 1000),
  ('MG02', 1, 900), ('MG02', 2, 700), ('MG02', 3, 300), ('MG02', 4, 2000), ('MG02', 5, 120), ('MG02', 6, 400);

INSERT INTO TOWARY_INFO_DODATK (TOWARY_INFO_DODATK_ID, TOWARY_ID, GRUPA, GRUPA_LP, WARTOSC, WARTOSC_LP) VALUES
  (1, 1, 'Producent', 1, 'Źródło Zdrój', 1),
  (2, 1, 'Opakowanie zbiorcze', 2, '12 szt.', 1),
  (3, 2, 'Producent', 1, 'Źródło Zdrój', 1),
  (4, 5, 'Producent', 1, 'Palarnia Aroma', 1),
  (5, 5, 'Pochodzenie', 2, 'Brazylia', 1),
  (6, 5, 'Pochodzenie', 2, 'Etiopia', 2);

INSERT INTO CENNIKI (CENNIKI_ID, NAZWA, BRUTTO_NETTO, CZY_INDYWIDUALNY) VALUES
  (1, 'Detaliczny', 'N', 0),
  (2, 'Hurtowy', 'N', 0),
  (3, 'Indywidualny Pod Lipą', 'N', 1);

-- Net prices; the gross ones follow from the VAT rate below.
INSERT INTO CENY (CENY_ID, CENNIKI_ID, TOWARY_ID, CENA_NETTO, CENA_MINIMALNA) VALUES
  (1, 1, 1, '1.50', '1.00'), (2, 1, 2, '2.20', '1.50'), (3, 1, 3, '4.50', '3.20'),
  (4, 1, 4, '2.00', '1.40'), (5, 1, 5, '45.00', '35.00'), (6, 1, 6, '3.80', '2.80'),
  (7, 2, 1, '1.20', NULL), (8, 2, 2, '1.80', NULL), (9, 2, 3, '3.90', NULL),
  (10, 2, 4, '1.60', NULL), (11, 2, 5, '39.00', NULL), (12, 2, 6, '3.20', NULL),
  (13, 3, 1, '1.10', NULL), (14, 3, 2, '1.70', NULL);

UPDATE CENY SET CENA_BRUTTO = (SELECT printf('%.2f', ROUND(CENY.CENA_NETTO * (100 + t.STAWKA_VAT)) / 100.0)
                               FROM TOWARY t WHERE t.TOWARY_ID = CENY.TOWARY_ID);

INSERT INTO CENNIKI_ZAK (CENNIKI_ZAK_ID, CENNIK_ZAK_NAZWA) VALUES
  (1, 'Ostatnia cena zakupu');

INSERT INTO CENY_ZAK (CENY_ZAK_ID, CENNIKI_ZAK_ID, TOWARY_ID, CENA_ZAK_NETTO, CENA_ZAK_BRUTTO, CENA_ZAK_DATA_PRZYJ)
SELECT t.TOWARY_ID, 1, t.TOWARY_ID, z.NETTO, printf('%.2f', ROUND(z.NETTO * (100 + t.STAWKA_VAT)) / 100.0), date('now', '-30 days')
FROM TOWARY t
JOIN (SELECT 1 AS ID, '0.80' AS NETTO UNION ALL SELECT 2, '1.10' UNION ALL SELECT 3, '2.90'
      UNION ALL SELECT 4, '1.05' UNION ALL SELECT 5, '28.00' UNION ALL SELECT 6, '2.40') z ON z.ID = t.TOWARY_ID;

INSERT INTO KONTRAHENCI (KONTRAHENCI_ID, ID_ZEWN, ID_CSK, SYMBOL, SKROT, NAZWA_PELNA, NIP, KOD_POCZTOWY, MIASTO, POCZTA, ADRES,
                         LIMIT_KREDYTOWY, RABAT_OGOLNY, TYP, ZAPLATA_LICZBA_DNI_DOM, ZAPLATA_LICZBA_DNI_MAX, CZY_NOWY, CENNIKI_ID,
                         CENNIKI_ID_INDYWIDUALNY, OPIS, NR_TELEFONU, ADRES_EMAIL) VALUES
  (1, '{6F1C2A10-0001-4B7E-9C11-00000000A001}', 'CSK-0001', 'PODLIPA', 'Pod Lipą', 'Sklep Spożywczy "Pod Lipą" Maria Wiśniewska',
   '5260000017', '00-950', 'Warszawa', 'Warszawa', 'ul. Lipowa 5', '5000.00', '0.00', 'FK', 14, 30, 0, 2, 3,
   'Dostawy we wtorki', '+48 22 100 00 01', 'sklep@podlipa.example'),
  (2, '{6F1C2A10-0002-4B7E-9C11-00000000A002}', 'CSK-0002', 'SMAK', 'Smak', 'Delikatesy Smak Sp. z o.o.',
   '5260000023', '00-590', 'Warszawa', 'Warszawa', 'ul. Marszałkowska 10', '10000.00', '2.00', 'FK', 30, 45, 0, 1, NULL,
   '', '+48 22 100 00 02', 'biuro@smak.example'),
  (3, '{6F1C2A10-0003-4B7E-9C11-00000000A003}', 'CSK-0003', 'KIOSK12', 'Kiosk 12', 'Kiosk nr 12 Piotr Zieliński',
   '1230000035', '05-500', 'Piaseczno', 'Piaseczno', 'ul. Dworcowa 1', NULL, NULL, 'FK', 0, 0, 0, 1, NULL,
   'Tylko gotówka', '+48 600 000 003', NULL),
  (4, '{6F1C2A10-0004-4B7E-9C11-00000000A004}', 'CSK-0004', 'ABC', 'Hurtownia ABC', 'Hurtownia Spożywcza ABC s.c.',
   '6790000041', '30-552', 'Kraków', 'Kraków', 'ul. Wielicka 40', '20000.00', '3.00', 'FK', 30, 60, 0, 2, NULL,
   '', '+48 12 200 00 04', 'zamowienia@abc.example'),
  (5, '{6F1C2A10-0005-4B7E-9C11-00000000A005}', 'CSK-0005', 'PYZA', 'Bar Pyza', 'Bar Mleczny "Pyza" Ewa Kaczmarek',
   '6790000058', '31-042', 'Kraków', 'Kraków', 'Rynek Główny 20', '3000.00', '0.00', 'FK', 7, 14, 0, 1, NULL,
   '', '+48 12 200 00 05', NULL);

INSERT INTO TRASY (ID_UZYTKOWNIKA, KONTRAHENCI_ID) VALUES
  ('101', 1), ('101', 2), ('101', 3),
  ('102', 3), ('102', 4), ('102', 5);

INSERT INTO KTH_INFO_DODATK (KTH_INFO_DODATK_ID, KONTRAHENCI_ID, GRUPA, GRUPA_LP, WARTOSC, WARTOSC_LP) VALUES
  (1, 1, 'Godziny otwarcia', 1, 'pn-pt 6:00-20:00', 1),
  (2, 1, 'Godziny otwarcia', 1, 'sob 7:00-14:00', 2),
  (3, 1, 'Osoba kontaktowa', 2, 'Maria Wiśniewska', 1),
  (4, 4, 'Osoba kontaktowa', 1, 'Tomasz Lis', 1),
  (5, 4, 'Rozładunek', 2, 'Rampa od strony ul. Lipskiej', 1);

INSERT INTO ADRESY_DOSTAW (ADRESY_DOSTAW_ID, KONTRAHENCI_ID, ALT_ADRESU_TEKST_STR, NAZWA_ADRESU_DOSTAWY, ADRES_TEKST, CZY_DOMYSLNY) VALUES
  (1, 1, 'ADR-0001-1', 'Sklep', 'ul. Lipowa 5, 00-950 Warszawa', 1),
  (2, 1, 'ADR-0001-2', 'Magazyn', 'ul. Polna 2, 00-951 Warszawa', 0),
  (3, 2, 'ADR-0002-1', 'Delikatesy', 'ul. Marszałkowska 10, 00-590 Warszawa', 1),
  (4, 4, 'ADR-0004-1', 'Hurtownia', 'ul. Wielicka 40, 30-552 Kraków', 1);

INSERT INTO RABATY_KTH (RABATY_KTH_ID, KONTRAHENCI_ID, POCZATEK_SYMBOLU, UPUST) VALUES
  (1, 1, 'WODA', '5.00'),
  (2, 1, 'WODA-15', '7.50'),
  (3, 4, 'KAWA', '10.00');

-- Unsettled invoices; values are summed from their lines below.
INSERT INTO FAKTURY_NIEROZLICZONE (FAKTURY_NIEROZLICZONE_ID, KONTRAHENCI_ID, NUMER_FAKTURY, DATA_WYSTAWIENIA, WARTOSC_BRUTTO, ZAPLACONO,
                                   TERMIN_PLATNOSCI, ALT_KEY_FAK, NAZWA_FAKTURY, TYP_FAKTURY, DATA_SPRZEDAZY, WARTOSC_NETTO) VALUES
  (1, 1, '12', date('now', '-20 days'), '0', '0.00', 14, 'FAK-0001', 'FV 12/MG01/' || strftime('%m/%Y', 'now', '-20 days'), 'FV', date('now', '-20 days'), '0'),
  (2, 1, '15', date('now', '-5 days'), '0', '20.00', 14, 'FAK-0002', 'FV 15/MG01/' || strftime('%m/%Y', 'now', '-5 days'), 'FV', date('now', '-5 days'), '0'),
  (3, 2, '9', date('now', '-35 days'), '0', '0.00', 30, 'FAK-0003', 'FV 9/MG01/' || strftime('%m/%Y', 'now', '-35 days'), 'FV', date('now', '-35 days'), '0'),
  (4, 4, '31', date('now', '-10 days'), '0', '0.00', 30, 'FAK-0004', 'FV 31/MG02/' || strftime('%m/%Y', 'now', '-10 days'), 'FV', date('now', '-10 days'), '0');

-- Settled sales history; FAK-0101 realised order ZAM-0001, FAK-0104 part of ZAM-0004.
INSERT INTO SPRZEDAZ (ALT_KEY_FAK, KONTRAHENCI_ID, NAZWA_FAKTURY, DATA_WYSTAWIENIA, DATA_SPRZEDAZY, TERMIN_PLATNOSCI, NAZWA_PLATNOSCI,
                      WARTOSC_BRUTTO, ZAPLACONO, KOMENTARZ, ALT_ADRESU_TEKST, ALT_KEY_ZAM_ODB, ALT_DOK_MAG, NUMER_DOK_MAG, ID_MAGAZYNU, ALT_TURY) VALUES
  ('FAK-0101', 1, 'FV 7/MG01/' || strftime('%m/%Y', 'now', '-50 days'), date('now', '-50 days'), date('now', '-50 days'), 14, 'przelew',
   0, 0, 'Dostawa do sklepu', 'ADR-0001-1', 'ZAM-0001', 'WZ-0101', 'WZ 7/MG01/' || strftime('%m/%Y', 'now', '-50 days'), NULL, NULL),
  ('FAK-0102', 2, 'FV 5/MG01/' || strftime('%m/%Y', 'now', '-70 days'), date('now', '-70 days'), date('now', '-70 days'), 0, 'gotówka',
   0, 0, '', NULL, NULL, 'WZ-0102', 'WZ 5/MG01/' || strftime('%m/%Y', 'now', '-70 days'), NULL, NULL),
  ('FAK-0103', 3, 'FV 3/V01/' || strftime('%m/%Y', 'now', '-12 days'), date('now', '-12 days'), date('now', '-12 days'), 0, 'gotówka',
   0, 0, '', NULL, NULL, NULL, NULL, NULL, NULL),
  ('FAK-0104', 5, 'FV 22/MG02/' || strftime('%m/%Y', 'now', '-25 days'), date('now', '-25 days'), date('now', '-25 days'), 7, 'przelew',
   0, 0, '', NULL, 'ZAM-0004', 'WZ-0104', 'WZ 22/MG02/' || strftime('%m/%Y', 'now', '-25 days'), NULL, NULL),
  ('FAK-0105', 4, 'FV 2/MG02/' || strftime('%m/%Y', 'now', '-120 days'), date('now', '-120 days'), date('now', '-120 days'), 30, 'przelew',
   0, 0, '', 'ADR-0004-1', NULL, 'WZ-0105', 'WZ 2/MG02/' || strftime('%m/%Y', 'now', '-120 days'), NULL, NULL);

INSERT INTO SPRZEDAZ_POZ (ALT_KEY_FAK, LP, SYMBOL_TOWARU, ILOSC, CENA, UPUST) VALUES
  ('FAK-0001', 1, 'WODA-05', 24, 1.20, 5), ('FAK-0001', 2, 'SOK-POM-1', 12, 3.90, 0),
  ('FAK-0002', 1, 'KAWA-ZIAR-1', 2, 39.00, 0), ('FAK-0002', 2, 'BATON-CZEK', 20, 1.60, 0),
  ('FAK-0003', 1, 'WODA-15', 36, 2.20, 2), ('FAK-0003', 2, 'CUKIER-LUZ', 10, 3.80, 0),
  ('FAK-0004', 1, 'KAWA-ZIAR-1', 10, 39.00, 10), ('FAK-0004', 2, 'WODA-05', 120, 1.20, 0),
  ('FAK-0101', 1, 'WODA-05', 48, 1.20, 5), ('FAK-0101', 2, 'WODA-15', 24, 1.80, 7.5), ('FAK-0101', 3, 'BATON-CZEK', 40, 1.60, 0),
  ('FAK-0102', 1, 'SOK-POM-1', 24, 4.50, 2), ('FAK-0102', 2, 'KAWA-ZIAR-1', 3, 45.00, 2),
  ('FAK-0103', 1, 'BATON-CZEK', 30, 2.00, 0), ('FAK-0103', 2, 'WODA-05', 24, 1.50, 0),
  ('FAK-0104', 1, 'CUKIER-LUZ', 25, 3.80, 0), ('FAK-0104', 2, 'SOK-POM-1', 12, 4.50, 0),
  ('FAK-0105', 1, 'WODA-05', 240, 1.10, 0);

UPDATE FAKTURY_NIEROZLICZONE SET
  WARTOSC_NETTO = (SELECT printf('%.2f', SUM(p.WARTOSC)) FROM FAKTURY_POZ p WHERE p.ALT_KEY_FAK = FAKTURY_NIEROZLICZONE.ALT_KEY_FAK),
  WARTOSC_BRUTTO = (SELECT printf('%.2f', SUM(ROUND(p.WARTOSC * (100 + p.STAWKA_VAT)) / 100.0)) FROM FAKTURY_POZ p
                    WHERE p.ALT_KEY_FAK = FAKTURY_NIEROZLICZONE.ALT_KEY_FAK);

UPDATE SPRZEDAZ SET WARTOSC_BRUTTO = (SELECT ROUND(SUM(ROUND(p.WARTOSC * (100 + p.STAWKA_VAT)) / 100.0), 2) FROM FAKTURY_POZ p
                                      WHERE p.ALT_KEY_FAK = SPRZEDAZ.ALT_KEY_FAK);
UPDATE SPRZEDAZ SET ZAPLACONO = WARTOSC_BRUTTO;

-- Orders placed before: ZAM-0001 realised, ZAM-0002 open with reservation in MG01, ZAM-0004 partly
-- realised.
INSERT INTO ZAMOWIENIA (ALT_KEY_ZAM_ODB, NUMER_ZAM, NUMER_ZAM_ZEWN, KONTRAHENCI_ID, DATA_ZLOZENIA, ZLECENIODAWCA, ID_MAGAZYNU_REAL,
                        ID_PLATNOSCI, OPIS, ALT_ADRESU_TEKST) VALUES
  ('ZAM-0001', 'ZW/1/' || strftime('%Y', 'now', '-52 days'), 'ZO 3/V01/' || strftime('%Y', 'now', '-52 days'), 1,
   datetime(date('now', '-52 days'), '+10 hours'), 'K', 'MG01', 2, 'Dostawa rano', 'ADR-0001-1'),
  ('ZAM-0002', 'ZW/2/' || strftime('%Y', 'now', '-3 days'), 'ZO 8/V01/' || strftime('%Y', 'now', '-3 days'), 2,
   datetime(date('now', '-3 days'), '+9 hours'), 'K', 'MG01', 2, '', 'ADR-0002-1'),
  ('ZAM-0004', 'ZW/3/' || strftime('%Y', 'now', '-27 days'), 'ZO 4/V02/' || strftime('%Y', 'now', '-27 days'), 5,
   datetime(date('now', '-27 days'), '+12 hours'), 'K', 'MG02', 2, 'Sok dowieźć w drugiej dostawie', NULL);

INSERT INTO ZAMOWIENIA_POZ (ALT_KEY_ZAM_ODB, LP, ID_TOWARU, ILOSC, CENA, UPUST, CZY_CENA_BRUTTO, ID_GRUPY_CEN, CZY_REZERWOWAC) VALUES
  ('ZAM-0001', 1, 'T0001', 48, 1.20, 5, 0, 2, 0),
  ('ZAM-0001', 2, 'T0002', 24, 1.80, 7.5, 0, 2, 0),
  ('ZAM-0001', 3, 'T0004', 40, 1.60, 0, 0, 2, 0),
  ('ZAM-0002', 1, 'T0003', 24, 3.90, 0, 0, 1, 1),
  ('ZAM-0002', 2, 'T0005', 2, 39.00, 0, 0, 1, 1),
  ('ZAM-0004', 1, 'T0006', 25, 3.80, 0, 0, 1, 0),
  ('ZAM-0004', 2, 'T0003', 24, 4.50, 0, 0, 1, 0);
