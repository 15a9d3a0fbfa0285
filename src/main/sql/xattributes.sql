-- Attribute database for the app, built into assets/xattributes.sqlite by Ant's sql task.
-- Rules for this file: every statement ends with a semicolon at the end of a line, and no
-- semicolon ends a line anywhere else. Lines are joined with spaces, so no text value spans lines.
-- Texts contain no percent sign (help texts go through String.format) and no HTML specials.
-- PRAGMA user_version is left at 0.
--
-- Readers: sqlite/DB_DataSql.java and sqlite/DB_DataHandler.java.
-- Conventions:
--   attribute.ATT_REF = ATT_PROFILE * 1000 + ATT_IDENT.
--   strings rows: ordinal = -1 holds the texts of an attribute (name, group name, comment, help),
--   ordinal >= 0 holds one enum entry of that attribute (for MASK16 the ordinal is the bit number).
--   The views show the texts of the language in string_locale, which setLocale switches.
--   All rows have ATT_VERSION 0 and FMASK1..FMASK4 0, so they load for every firmware version
--   and every feature word.

CREATE TABLE version (
  type    TEXT NOT NULL,
  version INTEGER NOT NULL,
  command TEXT
);

CREATE TABLE string_locale (
  name TEXT NOT NULL PRIMARY KEY,
  lang TEXT NOT NULL
);

CREATE TABLE strings (
  lang    TEXT NOT NULL,
  ref     INTEGER NOT NULL,
  ordinal INTEGER NOT NULL,
  text    TEXT NOT NULL,
  grp     TEXT,
  comment TEXT,
  help    TEXT,
  PRIMARY KEY (lang, ref, ordinal)
);

CREATE TABLE attribute (
  ATT_REF      INTEGER NOT NULL PRIMARY KEY,
  ATT_PROFILE  INTEGER NOT NULL,
  ATT_IDENT    INTEGER NOT NULL,
  ATT_VERSION  NUMERIC NOT NULL DEFAULT 0,
  FMASK1       INTEGER NOT NULL DEFAULT 0,
  FMASK2       INTEGER NOT NULL DEFAULT 0,
  FMASK3       INTEGER NOT NULL DEFAULT 0,
  FMASK4       INTEGER NOT NULL DEFAULT 0,
  ATT_DATATYPE TEXT NOT NULL,
  ATT_ACCESS   INTEGER NOT NULL DEFAULT 0,
  ATT_GID      TEXT NOT NULL,
  ATT_FORMAT   TEXT,
  ATT_MIN      INTEGER,
  ATT_MAX      INTEGER,
  ATT_UNIT     TEXT,
  ATT_RULES    TEXT,
  ATT_ICALC    TEXT,
  ATT_OCALC    TEXT,
  ATT_PROGSEQ  INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE feature (
  profile INTEGER NOT NULL,
  value   INTEGER NOT NULL,
  code    TEXT NOT NULL,
  name    TEXT NOT NULL,
  comment TEXT NOT NULL DEFAULT ''
);

-- Columns in the order of AttributeProperty.Field (ATT_PROFILE before ATT_IDENT, DAL_NAME and
-- DAL_COMMENTS before NFVALUES), then the filter columns, which the loader does not map.
CREATE VIEW VATT_DESCRIBE AS
SELECT a.ATT_REF, a.ATT_PROFILE, a.ATT_IDENT, NULL AS ATT_ALIAS, a.ATT_DATATYPE, a.ATT_ACCESS,
       NULL AS ATT_LEVEL, a.ATT_GID, a.ATT_FORMAT, NULL AS ATT_LENGTH, a.ATT_MIN, a.ATT_MAX,
       a.ATT_UNIT, a.ATT_RULES, a.ATT_ICALC, a.ATT_OCALC, a.ATT_PROGSEQ,
       s.text AS DAL_NAME, s.grp AS DAL_GROUPS, s.comment AS DAL_COMMENTS, NULL AS DAL_VCOMMENTS,
       s.help AS DAL_HELP, NULL AS VISIBILITY, NULL AS NFVALUES,
       a.ATT_VERSION, a.FMASK1, a.FMASK2, a.FMASK3, a.FMASK4
FROM attribute a
JOIN strings s ON s.ref = a.ATT_REF AND s.ordinal = -1
WHERE s.lang = (SELECT lang FROM string_locale WHERE name = 'LOCALE');

-- Columns named after AttributeEnum.Field without the EN_ prefix. NFVALUES and VISIBILITY are
-- empty strings, not NULL, because AttributeEnum does not accept NULL for them.
CREATE VIEW VATT_ENUM AS
SELECT s.ref AS attribute, a.ATT_VERSION AS version, s.ordinal AS ORDINAL, NULL AS ENID,
       s.text AS TEXT, s.comment AS COMMENT, NULL AS VCOMMENT, s.help AS HELP,
       '' AS NFVALUES, '' AS VISIBILITY
FROM strings s
JOIN attribute a ON a.ATT_REF = s.ref
WHERE s.ordinal >= 0
  AND s.lang = (SELECT lang FROM string_locale WHERE name = 'LOCALE')
ORDER BY s.ref, s.ordinal;

CREATE VIEW DEVATTRIBUTE AS
SELECT ATT_IDENT, ATT_PROFILE, ATT_VERSION, FMASK1, FMASK2, FMASK3, FMASK4
FROM attribute;

-- Database layout version (Global.DATABASE_MINVERSION is 251) and the language switch:
-- setLocale replaces %s with the language code (EN, DE) and runs the command.
INSERT INTO version (type, version, command) VALUES
('D', 251, NULL),
('CS-LOCALE', 1, 'UPDATE string_locale SET lang = ''%s'' WHERE name = ''LOCALE''');

INSERT INTO string_locale (name, lang) VALUES ('LOCALE', 'EN');

INSERT INTO feature (profile, value, code, name, comment) VALUES
(11, 2, 'F', 'Frequency converter', ''),
(11, 4, 'E', 'Electronic limit switch', 'Limits are set with the app'),
(13, 1, 'S', 'Shelter control', ''),
(13, 2, 'T', 'Traffic lights', '');

-- Attributes. ATT_ACCESS 0 = read-only. ATT_GID '#' = hidden. ATT_PROGSEQ > 0 = written when a
-- saved file is restored, highest first.

-- Profile 0: system profile of the adapter
INSERT INTO attribute (ATT_REF, ATT_PROFILE, ATT_IDENT, ATT_DATATYPE, ATT_ACCESS, ATT_GID, ATT_FORMAT, ATT_MIN, ATT_MAX, ATT_UNIT, ATT_RULES, ATT_ICALC, ATT_OCALC, ATT_PROGSEQ) VALUES
(0,     0,   0, 'UINT16',   0, 'A', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(4,     0,   4, 'UINT32',   0, 'A', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(22,    0,  22, 'VERSION',  0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0);

-- Profile 11: door controller
INSERT INTO attribute (ATT_REF, ATT_PROFILE, ATT_IDENT, ATT_DATATYPE, ATT_ACCESS, ATT_GID, ATT_FORMAT, ATT_MIN, ATT_MAX, ATT_UNIT, ATT_RULES, ATT_ICALC, ATT_OCALC, ATT_PROGSEQ) VALUES
(11000, 11,   0, 'UINT32',   0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11001, 11,   1, 'VERSION',  0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11002, 11,   2, 'UINT16',   0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11003, 11,   3, 'FEATURE',  0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11005, 11,   5, 'ENUM16',   0, 'B', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11007, 11,   7, 'UINT16',   0, 'B', NULL,       NULL, NULL,  'mm',     NULL,     NULL,     NULL,     0),
(11008, 11,   8, 'UINT16',   0, 'B', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11009, 11,   9, 'ENUM16',   0, 'B', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11010, 11,  10, 'UINT16',   0, '#', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11018, 11,  18, 'UINT16',   0, 'A', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11020, 11,  20, 'UINT16',   0, '#', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11021, 11,  21, 'UINT16',   0, 'A', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11022, 11,  22, 'UINT16',   0, 'A', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11101, 11, 101, 'UINT32',   0, 'E', NULL,       NULL, NULL,  'cycles', NULL,     NULL,     NULL,     0),
(11102, 11, 102, 'UINT32',   1, 'E', NULL,       NULL, NULL,  'cycles', 'RESET0', NULL,     NULL,     0),
(11107, 11, 107, 'FLOAT',    1, 'D', NULL,       0,    25,    's',      NULL,     'X 10 /', 'X 10 *', 60),
(11108, 11, 108, 'ENUM16',   1, 'D', NULL,       NULL, NULL,  NULL,     'RESCHG', NULL,     NULL,     70),
(11110, 11, 110, 'UINT16',   1, 'C', NULL,       0,    10000, 'mm',     NULL,     NULL,     NULL,     30),
(11111, 11, 111, 'UINT16',   1, 'C', NULL,       0,    10000, 'mm',     NULL,     NULL,     NULL,     20),
(11112, 11, 112, 'UINT16',   1, 'C', NULL,       0,    10000, 'mm',     NULL,     NULL,     NULL,     10),
(11113, 11, 113, 'UINT16',   1, 'C', NULL,       0,    1000,  'mm',     'DOORPOS', NULL,    NULL,     40),
(11114, 11, 114, 'UINT16',   1, 'C', NULL,       0,    1000,  'mm',     NULL,     NULL,     NULL,     50),
(11170, 11, 170, 'ENUM16',   1, 'D', NULL,       NULL, NULL,  NULL,     'MANIR',  NULL,     NULL,     90),
(11175, 11, 175, 'ENUM16',   1, 'D', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     80),
(11241, 11, 241, 'PASSWORD', 1, 'E', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11242, 11, 242, 'PASSWORD', 1, 'E', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(11245, 11, 245, 'ENUM16',   1, 'E', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0);

-- Profile 13: dock leveller
INSERT INTO attribute (ATT_REF, ATT_PROFILE, ATT_IDENT, ATT_DATATYPE, ATT_ACCESS, ATT_GID, ATT_FORMAT, ATT_MIN, ATT_MAX, ATT_UNIT, ATT_RULES, ATT_ICALC, ATT_OCALC, ATT_PROGSEQ) VALUES
(13000, 13,   0, 'FEATURE',  0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(13007, 13,   7, 'UINT16',   0, 'B', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(13008, 13,   8, 'UINT16',   0, '#', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(13014, 13,  14, 'MASK16',   1, 'C', 'MASK16',   NULL, NULL,  NULL,     NULL,     NULL,     NULL,     20),
(13022, 13,  22, 'VERSION',  0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(13027, 13,  27, 'UINT16',   0, '#', 'HEX',      NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(13028, 13,  28, 'ENUM16',   0, 'B', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(13040, 13,  40, 'UINT16',   1, 'C', NULL,       0,    600,   's',      NULL,     NULL,     NULL,     10),
(13060, 13,  60, 'UINT16',   0, 'B', 'DECdiv10', NULL, NULL,  'V',      NULL,     NULL,     NULL,     0),
(13100, 13, 100, 'MASK16',   1, 'C', 'MASK16',   NULL, NULL,  NULL,     NULL,     NULL,     NULL,     30),
(13101, 13, 101, 'UINT16',   0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(13102, 13, 102, 'UINT16',   0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0),
(13103, 13, 103, 'UINT16',   0, 'A', NULL,       NULL, NULL,  NULL,     NULL,     NULL,     NULL,     0);

-- English texts
INSERT INTO strings (lang, ref, ordinal, text, grp, comment, help) VALUES
('EN', 0,     -1, 'Feature bits', 'Controller', 'Features of the adapter', NULL),
('EN', 4,     -1, 'Active profiles', 'Controller', 'One connected device per digit', NULL),
('EN', 22,    -1, 'Firmware version', 'Controller', 'Firmware of the adapter', NULL),

('EN', 11000, -1, 'Serial number', 'Device information', 'Serial number of the controller', NULL),
('EN', 11001, -1, 'Firmware version', 'Device information', 'Firmware of the controller', NULL),
('EN', 11002, -1, 'Firmware build', 'Device information', 'Build number of the firmware', NULL),
('EN', 11003, -1, 'Feature bits', 'Device information', 'Installed options', NULL),
('EN', 11005, -1, 'Door state', 'Door status', 'Current state of the door', NULL),
('EN', 11007, -1, 'Door position', 'Door status', 'Current position of the door', NULL),
('EN', 11008, -1, 'Error state', 'Door status', 'Bit 7 set while an error is active', NULL),
('EN', 11009, -1, 'Error number', 'Door status', 'Last error of the controller', 'Tap the error number on the operating screen for help.'),
('EN', 11010, -1, 'Operating command', NULL, 'Stop, down and up commands', NULL),
('EN', 11018, -1, 'DIP switches', 'Device information', 'Position of the DIP switches on the board', 'All DIP switches must be off before the limits can be adjusted.'),
('EN', 11020, -1, 'Dead-man register', NULL, 'Dead-man operation and reset commands', NULL),
('EN', 11021, -1, 'Signature low word', 'Device information', 'Lower half of the signature', NULL),
('EN', 11022, -1, 'Signature high word', 'Device information', 'Upper half of the signature', NULL),
('EN', 11101, -1, 'Door cycles', 'Service and access', 'Total number of door cycles', NULL),
('EN', 11102, -1, 'Cycles since service', 'Service and access', 'Door cycles since the last service', 'Reset this counter to 0 after each service.'),
('EN', 11107, -1, 'Dead-man timeout', 'Drive', 'Time without a command before the drive stops', 'The drive stops when no new command arrives within this time.'),
('EN', 11108, -1, 'Light curtain', 'Drive', 'Light curtain at the door opening', 'A changed value takes effect after a restart of the controller.'),
('EN', 11110, -1, 'Upper limit', 'Limits and positions', 'Position of the open door', 'Long-press to move the door and set the limit with the arrow buttons.'),
('EN', 11111, -1, 'Lower limit', 'Limits and positions', 'Position of the closed door', 'Long-press to move the door and set the limit with the arrow buttons.'),
('EN', 11112, -1, 'Intermediate position', 'Limits and positions', 'Partial opening position', 'Set to 0 to switch off the partial opening.'),
('EN', 11113, -1, 'Pre-limit distance', 'Limits and positions', 'Distance before the upper limit where the drive slows down', 'Auto takes the distance between the current door position and the upper limit.'),
('EN', 11114, -1, 'Safety distance', 'Limits and positions', 'Distance before the lower limit where the safety edge is ignored', 'Half of this value is the step window when adjusting limits.'),
('EN', 11170, -1, 'Drive type', 'Drive', 'Type of motor control', 'The controller restarts to apply a new drive type.'),
('EN', 11175, -1, 'Direction of rotation', 'Drive', 'Direction of rotation of the motor', 'Change this when the door moves opposite to the button pressed.'),
('EN', 11241, -1, 'PIN code', 'Service and access', 'Enter the PIN to unlock the settings', 'Enter the PIN of the controller to change settings.'),
('EN', 11242, -1, 'New PIN code', 'Service and access', 'PIN that protects the settings', 'Set to 0 to remove the PIN protection.'),
('EN', 11245, -1, 'Operation lock', 'Service and access', 'Blocks door movement and limit changes', NULL),

('EN', 13000, -1, 'Feature bits', 'Device information', 'Installed options', NULL),
('EN', 13007, -1, 'Error code', 'Status', 'Code of the active error', NULL),
('EN', 13008, -1, 'Control register', NULL, 'Reset commands', NULL),
('EN', 13014, -1, 'Connected peripherals', 'Configuration', 'Devices connected to the controller', 'Tick each device that is installed at this dock.'),
('EN', 13022, -1, 'Firmware version', 'Device information', 'Firmware of the controller', NULL),
('EN', 13027, -1, 'Operating command', NULL, 'Button command with keep-alive counter', NULL),
('EN', 13028, -1, 'Status', 'Status', 'Current state of the leveller', NULL),
('EN', 13040, -1, 'Auto-return delay', 'Configuration', 'Time before the leveller returns by itself', 'Set to 0 to switch off the automatic return.'),
('EN', 13060, -1, 'Supply voltage', 'Status', 'Control voltage of the controller', NULL),
('EN', 13100, -1, 'Operating buttons', 'Configuration', 'Buttons shown on the operating screen', 'Tick each button the operator may use.'),
('EN', 13101, -1, 'Firmware build', 'Device information', 'Build number of the firmware', NULL),
('EN', 13102, -1, 'Client version', 'Device information', 'Main version of the client software', NULL),
('EN', 13103, -1, 'Client revision', 'Device information', 'Sub version of the client software', NULL);

-- English enum entries (MASK16: ordinal = bit number)
INSERT INTO strings (lang, ref, ordinal, text, grp, comment, help) VALUES
('EN', 11005, 0, 'Unknown', NULL, NULL, NULL),
('EN', 11005, 1, 'Closed', NULL, NULL, NULL),
('EN', 11005, 2, 'Intermediate position', NULL, NULL, NULL),
('EN', 11005, 3, 'Open', NULL, NULL, NULL),
('EN', 11005, 4, 'Opening', NULL, NULL, NULL),
('EN', 11005, 5, 'Closing', NULL, NULL, NULL),
('EN', 11009, 0, 'No error', NULL, NULL, 'The door works normally.'),
('EN', 11009, 1, 'Safety edge', NULL, NULL, 'The safety edge was triggered. Check the edge and its cable.'),
('EN', 11009, 2, 'Light barrier', NULL, NULL, 'The light barrier is interrupted. Remove the obstacle from the door opening.'),
('EN', 11009, 3, 'Motor overload', NULL, NULL, 'The motor protection has tripped. Let the motor cool down.'),
('EN', 11009, 4, 'Run time exceeded', NULL, NULL, 'The door did not reach its end position in time. Check the door for blockages.'),
('EN', 11009, 5, 'Emergency stop', NULL, NULL, 'The emergency stop circuit is open. Release the emergency stop button.'),
('EN', 11009, 6, 'Wrong direction of rotation', NULL, NULL, 'The door moved opposite to the command. Change the direction of rotation.'),
('EN', 11009, 7, 'Position sensor fault', NULL, NULL, 'There is no signal from the position sensor. Check the sensor cable.'),
('EN', 11009, 8, 'End position overrun', NULL, NULL, 'The door moved past an end position. Check the limit settings.'),
('EN', 11108, 0, 'Not installed', NULL, NULL, NULL),
('EN', 11108, 1, 'Installed', NULL, NULL, NULL),
('EN', 11170, 0, 'Standard motor', NULL, NULL, NULL),
('EN', 11170, 1, 'Frequency converter', NULL, NULL, NULL),
('EN', 11175, 0, 'Normal', NULL, NULL, NULL),
('EN', 11175, 1, 'Reversed', NULL, NULL, NULL),
('EN', 11245, 0, 'Unlocked', NULL, NULL, NULL),
('EN', 11245, 1, 'Locked', NULL, NULL, NULL),
('EN', 13014, 0, 'Wheel chock', NULL, NULL, NULL),
('EN', 13014, 1, 'Vehicle detection', NULL, NULL, NULL),
('EN', 13014, 2, 'Safety fence', NULL, NULL, NULL),
('EN', 13014, 3, 'Outside traffic light', NULL, NULL, NULL),
('EN', 13014, 4, 'Inside traffic light', NULL, NULL, NULL),
('EN', 13014, 5, 'Dock light', NULL, NULL, NULL),
('EN', 13014, 6, 'Siren', NULL, NULL, NULL),
('EN', 13014, 7, 'Shelter', NULL, NULL, NULL),
('EN', 13014, 8, 'Door', NULL, NULL, NULL),
('EN', 13028, 0, 'Initializing', NULL, NULL, 'The controller is starting.'),
('EN', 13028, 3, 'Restarting', NULL, NULL, 'The controller restarts.'),
('EN', 13028, 4, 'Home position', NULL, NULL, 'The leveller is in its home position.'),
('EN', 13028, 5, 'Ready', NULL, NULL, 'The leveller is ready. Press Lift to start.'),
('EN', 13028, 6, 'Lifting', NULL, NULL, 'The platform is lifting.'),
('EN', 13028, 7, 'Extending lip', NULL, NULL, 'The lip is extending onto the vehicle.'),
('EN', 13028, 10, 'Lip extended', NULL, NULL, 'The leveller rests on the vehicle. Press Return when loading is done.'),
('EN', 13028, 15, 'Door open', NULL, NULL, 'The dock door is open.'),
('EN', 13028, 16, 'Waiting for vehicle', NULL, NULL, 'No wheel chock or vehicle is detected.'),
('EN', 13028, 18, 'Wrong floating position', NULL, NULL, 'The platform is not in its floating position. Press Return.'),
('EN', 13028, 33, 'Error', NULL, NULL, 'An error is active. See the error code.'),
('EN', 13028, 2561, 'Error 1: motor protection', NULL, NULL, 'The motor protection has tripped. Let the pump motor cool down.'),
('EN', 13028, 2562, 'Error 2: hydraulic pressure', NULL, NULL, 'The hydraulic pressure is too low. Check the oil level.'),
('EN', 13028, 2563, 'Error 3: emergency stop', NULL, NULL, 'The emergency stop button is pressed. Release it.'),
('EN', 13100, 0, 'Lift', NULL, NULL, NULL),
('EN', 13100, 1, 'Return', NULL, NULL, NULL),
('EN', 13100, 2, 'Extend', NULL, NULL, NULL),
('EN', 13100, 3, 'Retract', NULL, NULL, NULL),
('EN', 13100, 4, 'Lower', NULL, NULL, NULL),
('EN', 13100, 5, 'Shelter', NULL, NULL, NULL),
('EN', 13100, 6, 'Blind down', NULL, NULL, NULL),
('EN', 13100, 7, 'Blind up', NULL, NULL, NULL);

-- German texts
INSERT INTO strings (lang, ref, ordinal, text, grp, comment, help) VALUES
('DE', 0,     -1, 'Merkmale', 'Steuerung', 'Merkmale des Adapters', NULL),
('DE', 4,     -1, 'Aktive Profile', 'Steuerung', 'Ein verbundenes Gerät je Stelle', NULL),
('DE', 22,    -1, 'Firmware-Version', 'Steuerung', 'Firmware des Adapters', NULL),

('DE', 11000, -1, 'Seriennummer', 'Geräteinformation', 'Seriennummer der Steuerung', NULL),
('DE', 11001, -1, 'Firmware-Version', 'Geräteinformation', 'Firmware der Steuerung', NULL),
('DE', 11002, -1, 'Firmware-Build', 'Geräteinformation', 'Build-Nummer der Firmware', NULL),
('DE', 11003, -1, 'Merkmale', 'Geräteinformation', 'Installierte Optionen', NULL),
('DE', 11005, -1, 'Torzustand', 'Torstatus', 'Aktueller Zustand des Tores', NULL),
('DE', 11007, -1, 'Torposition', 'Torstatus', 'Aktuelle Position des Tores', NULL),
('DE', 11008, -1, 'Fehlerzustand', 'Torstatus', 'Bit 7 ist gesetzt, solange ein Fehler anliegt', NULL),
('DE', 11009, -1, 'Fehlernummer', 'Torstatus', 'Letzter Fehler der Steuerung', 'Tippen Sie im Bedienbildschirm auf die Fehlernummer, um Hilfe zu erhalten.'),
('DE', 11010, -1, 'Fahrbefehl', NULL, 'Befehle Stopp, Ab und Auf', NULL),
('DE', 11018, -1, 'DIP-Schalter', 'Geräteinformation', 'Stellung der DIP-Schalter auf der Platine', 'Alle DIP-Schalter müssen aus sein, bevor die Endlagen eingestellt werden können.'),
('DE', 11020, -1, 'Totmann-Register', NULL, 'Totmannbetrieb und Reset-Befehle', NULL),
('DE', 11021, -1, 'Signatur unteres Wort', 'Geräteinformation', 'Untere Hälfte der Signatur', NULL),
('DE', 11022, -1, 'Signatur oberes Wort', 'Geräteinformation', 'Obere Hälfte der Signatur', NULL),
('DE', 11101, -1, 'Torzyklen', 'Wartung und Zugang', 'Gesamtzahl der Torzyklen', NULL),
('DE', 11102, -1, 'Zyklen seit Wartung', 'Wartung und Zugang', 'Torzyklen seit der letzten Wartung', 'Setzen Sie diesen Zähler nach jeder Wartung auf 0 zurück.'),
('DE', 11107, -1, 'Totmann-Zeit', 'Antrieb', 'Zeit ohne Befehl, nach der der Antrieb stoppt', 'Der Antrieb stoppt, wenn innerhalb dieser Zeit kein neuer Befehl kommt.'),
('DE', 11108, -1, 'Lichtgitter', 'Antrieb', 'Lichtgitter in der Toröffnung', 'Ein geänderter Wert wirkt nach einem Neustart der Steuerung.'),
('DE', 11110, -1, 'Obere Endlage', 'Endlagen und Positionen', 'Position des offenen Tores', 'Lange drücken, um das Tor zu fahren und die Endlage mit den Pfeiltasten einzustellen.'),
('DE', 11111, -1, 'Untere Endlage', 'Endlagen und Positionen', 'Position des geschlossenen Tores', 'Lange drücken, um das Tor zu fahren und die Endlage mit den Pfeiltasten einzustellen.'),
('DE', 11112, -1, 'Zwischenposition', 'Endlagen und Positionen', 'Position der Teilöffnung', 'Mit 0 wird die Teilöffnung abgeschaltet.'),
('DE', 11113, -1, 'Vorendlage', 'Endlagen und Positionen', 'Abstand vor der oberen Endlage, ab dem der Antrieb langsamer fährt', 'Auto übernimmt den Abstand zwischen aktueller Torposition und oberer Endlage.'),
('DE', 11114, -1, 'Sicherheitsabstand', 'Endlagen und Positionen', 'Abstand vor der unteren Endlage, in dem die Schließkante nicht ausgewertet wird', 'Die Hälfte dieses Wertes ist das Schrittfenster beim Einstellen der Endlagen.'),
('DE', 11170, -1, 'Antriebsart', 'Antrieb', 'Art der Motorsteuerung', 'Die Steuerung startet neu, um eine neue Antriebsart zu übernehmen.'),
('DE', 11175, -1, 'Drehrichtung', 'Antrieb', 'Drehrichtung des Motors', 'Ändern Sie diesen Wert, wenn das Tor entgegen der gedrückten Taste fährt.'),
('DE', 11241, -1, 'PIN-Code', 'Wartung und Zugang', 'PIN eingeben, um die Einstellungen freizugeben', 'Geben Sie die PIN der Steuerung ein, um Einstellungen zu ändern.'),
('DE', 11242, -1, 'Neuer PIN-Code', 'Wartung und Zugang', 'PIN, die die Einstellungen schützt', 'Mit 0 wird der PIN-Schutz aufgehoben.'),
('DE', 11245, -1, 'Bediensperre', 'Wartung und Zugang', 'Sperrt Torfahrten und Änderungen der Endlagen', NULL),

('DE', 13000, -1, 'Merkmale', 'Geräteinformation', 'Installierte Optionen', NULL),
('DE', 13007, -1, 'Fehlercode', 'Status', 'Code des anliegenden Fehlers', NULL),
('DE', 13008, -1, 'Steuerregister', NULL, 'Reset-Befehle', NULL),
('DE', 13014, -1, 'Angeschlossene Geräte', 'Konfiguration', 'An die Steuerung angeschlossene Geräte', 'Markieren Sie jedes Gerät, das an dieser Rampe installiert ist.'),
('DE', 13022, -1, 'Firmware-Version', 'Geräteinformation', 'Firmware der Steuerung', NULL),
('DE', 13027, -1, 'Fahrbefehl', NULL, 'Tastenbefehl mit Lebenszähler', NULL),
('DE', 13028, -1, 'Status', 'Status', 'Aktueller Zustand der Überladebrücke', NULL),
('DE', 13040, -1, 'Verzögerung Auto-Rückfahrt', 'Konfiguration', 'Zeit, bis die Überladebrücke selbständig zurückfährt', 'Mit 0 wird die automatische Rückfahrt abgeschaltet.'),
('DE', 13060, -1, 'Versorgungsspannung', 'Status', 'Steuerspannung der Steuerung', NULL),
('DE', 13100, -1, 'Bedientasten', 'Konfiguration', 'Im Bedienbildschirm gezeigte Tasten', 'Markieren Sie jede Taste, die der Bediener benutzen darf.'),
('DE', 13101, -1, 'Firmware-Build', 'Geräteinformation', 'Build-Nummer der Firmware', NULL),
('DE', 13102, -1, 'Client-Version', 'Geräteinformation', 'Hauptversion der Client-Software', NULL),
('DE', 13103, -1, 'Client-Revision', 'Geräteinformation', 'Unterversion der Client-Software', NULL);

-- German enum entries
INSERT INTO strings (lang, ref, ordinal, text, grp, comment, help) VALUES
('DE', 11005, 0, 'Unbekannt', NULL, NULL, NULL),
('DE', 11005, 1, 'Geschlossen', NULL, NULL, NULL),
('DE', 11005, 2, 'Zwischenposition', NULL, NULL, NULL),
('DE', 11005, 3, 'Offen', NULL, NULL, NULL),
('DE', 11005, 4, 'Öffnet', NULL, NULL, NULL),
('DE', 11005, 5, 'Schließt', NULL, NULL, NULL),
('DE', 11009, 0, 'Kein Fehler', NULL, NULL, 'Das Tor arbeitet normal.'),
('DE', 11009, 1, 'Schließkante', NULL, NULL, 'Die Schließkantensicherung hat ausgelöst. Prüfen Sie die Kante und ihr Kabel.'),
('DE', 11009, 2, 'Lichtschranke', NULL, NULL, 'Die Lichtschranke ist unterbrochen. Entfernen Sie das Hindernis aus der Toröffnung.'),
('DE', 11009, 3, 'Motorüberlastung', NULL, NULL, 'Der Motorschutz hat ausgelöst. Lassen Sie den Motor abkühlen.'),
('DE', 11009, 4, 'Laufzeit überschritten', NULL, NULL, 'Das Tor hat seine Endlage nicht rechtzeitig erreicht. Prüfen Sie das Tor auf Blockaden.'),
('DE', 11009, 5, 'Not-Halt', NULL, NULL, 'Der Not-Halt-Kreis ist offen. Entriegeln Sie den Not-Halt-Taster.'),
('DE', 11009, 6, 'Falsche Drehrichtung', NULL, NULL, 'Das Tor ist entgegen dem Befehl gefahren. Ändern Sie die Drehrichtung.'),
('DE', 11009, 7, 'Fehler Positionsgeber', NULL, NULL, 'Vom Positionsgeber kommt kein Signal. Prüfen Sie das Geberkabel.'),
('DE', 11009, 8, 'Endlage überfahren', NULL, NULL, 'Das Tor ist über eine Endlage hinaus gefahren. Prüfen Sie die Endlagen.'),
('DE', 11108, 0, 'Nicht vorhanden', NULL, NULL, NULL),
('DE', 11108, 1, 'Vorhanden', NULL, NULL, NULL),
('DE', 11170, 0, 'Standardmotor', NULL, NULL, NULL),
('DE', 11170, 1, 'Frequenzumrichter', NULL, NULL, NULL),
('DE', 11175, 0, 'Normal', NULL, NULL, NULL),
('DE', 11175, 1, 'Umgekehrt', NULL, NULL, NULL),
('DE', 11245, 0, 'Nicht gesperrt', NULL, NULL, NULL),
('DE', 11245, 1, 'Gesperrt', NULL, NULL, NULL),
('DE', 13014, 0, 'Radkeil', NULL, NULL, NULL),
('DE', 13014, 1, 'Fahrzeugerkennung', NULL, NULL, NULL),
('DE', 13014, 2, 'Schutzzaun', NULL, NULL, NULL),
('DE', 13014, 3, 'Ampel außen', NULL, NULL, NULL),
('DE', 13014, 4, 'Ampel innen', NULL, NULL, NULL),
('DE', 13014, 5, 'Rampenleuchte', NULL, NULL, NULL),
('DE', 13014, 6, 'Sirene', NULL, NULL, NULL),
('DE', 13014, 7, 'Torabdichtung', NULL, NULL, NULL),
('DE', 13014, 8, 'Tor', NULL, NULL, NULL),
('DE', 13028, 0, 'Initialisierung', NULL, NULL, 'Die Steuerung startet.'),
('DE', 13028, 3, 'Neustart', NULL, NULL, 'Die Steuerung startet neu.'),
('DE', 13028, 4, 'Grundstellung', NULL, NULL, 'Die Überladebrücke ist in Grundstellung.'),
('DE', 13028, 5, 'Bereit', NULL, NULL, 'Die Überladebrücke ist bereit. Drücken Sie Heben, um zu starten.'),
('DE', 13028, 6, 'Heben', NULL, NULL, 'Die Plattform hebt sich.'),
('DE', 13028, 7, 'Lippe fährt aus', NULL, NULL, 'Die Lippe fährt auf das Fahrzeug aus.'),
('DE', 13028, 10, 'Lippe ausgefahren', NULL, NULL, 'Die Überladebrücke liegt auf dem Fahrzeug auf. Drücken Sie Zurück, wenn die Beladung beendet ist.'),
('DE', 13028, 15, 'Tor offen', NULL, NULL, 'Das Rampentor ist offen.'),
('DE', 13028, 16, 'Warten auf Fahrzeug', NULL, NULL, 'Kein Radkeil und kein Fahrzeug erkannt.'),
('DE', 13028, 18, 'Falsche Schwimmstellung', NULL, NULL, 'Die Plattform ist nicht in Schwimmstellung. Drücken Sie Zurück.'),
('DE', 13028, 33, 'Störung', NULL, NULL, 'Eine Störung liegt an. Siehe Fehlercode.'),
('DE', 13028, 2561, 'Fehler 1: Motorschutz', NULL, NULL, 'Der Motorschutz hat ausgelöst. Lassen Sie den Pumpenmotor abkühlen.'),
('DE', 13028, 2562, 'Fehler 2: Hydraulikdruck', NULL, NULL, 'Der Hydraulikdruck ist zu niedrig. Prüfen Sie den Ölstand.'),
('DE', 13028, 2563, 'Fehler 3: Not-Halt', NULL, NULL, 'Der Not-Halt-Taster ist gedrückt. Entriegeln Sie ihn.'),
('DE', 13100, 0, 'Heben', NULL, NULL, NULL),
('DE', 13100, 1, 'Zurück', NULL, NULL, NULL),
('DE', 13100, 2, 'Ausfahren', NULL, NULL, NULL),
('DE', 13100, 3, 'Einfahren', NULL, NULL, NULL),
('DE', 13100, 4, 'Senken', NULL, NULL, NULL),
('DE', 13100, 5, 'Torabdichtung', NULL, NULL, NULL),
('DE', 13100, 6, 'Rollo ab', NULL, NULL, NULL),
('DE', 13100, 7, 'Rollo auf', NULL, NULL, NULL);
