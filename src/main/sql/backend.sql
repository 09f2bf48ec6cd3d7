-- The backend database: the named SQL store, the database records, the connection pools and the
-- class-to-pool map that the application loads at start-up. Load it as root:
--   mariadb < src/main/sql/backend.sql

DROP DATABASE IF EXISTS backend;
CREATE DATABASE backend;

-- The application's account. It lists and drops the server's databases.
CREATE USER IF NOT EXISTS 'backend'@'localhost' IDENTIFIED BY 'backend';
GRANT ALL PRIVILEGES ON *.* TO 'backend'@'localhost';

USE backend;

CREATE TABLE db (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(100) NOT NULL,
    driver VARCHAR(255) NOT NULL,
    url VARCHAR(255) NOT NULL,
    username VARCHAR(100),
    password VARCHAR(100),
    date_updated DATETIME,
    date_created DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE connection_pool (
    id INT NOT NULL AUTO_INCREMENT,
    db_id INT,
    name VARCHAR(100) NOT NULL,
    description VARCHAR(255),
    max_conns INT NOT NULL,
    min_conns INT NOT NULL,
    max_age_days DOUBLE NOT NULL,
    max_idle_seconds INT NOT NULL,
    date_updated DATETIME,
    date_created DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE java_class (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255) NOT NULL,
    type VARCHAR(100),
    pool_id INT NOT NULL,
    description VARCHAR(255),
    doc_url VARCHAR(255),
    date_updated DATETIME,
    date_created DATETIME,
    PRIMARY KEY (id),
    UNIQUE KEY (name)
);

-- StatementManager reads the text as statement and PreparedStatementManager as
-- prepared_statement: one text under two names.
CREATE TABLE prepared_statement (
    name VARCHAR(100) NOT NULL,
    statement TEXT NOT NULL,
    prepared_statement TEXT AS (statement) VIRTUAL,
    description VARCHAR(255),
    PRIMARY KEY (name)
);

INSERT INTO db (id, name, driver, url, username, password, date_updated, date_created) VALUES
    (1, 'local', 'org.mariadb.jdbc.Driver', 'jdbc:mariadb://localhost:3306/backend?nullDatabaseMeansCurrent=true', 'backend', 'backend', NOW(), NOW());

-- Pool 1 serves the managers; pool 2 is the server that /databases browses.
INSERT INTO connection_pool (id, db_id, name, description, max_conns, min_conns, max_age_days, max_idle_seconds, date_updated, date_created) VALUES
    (1, 1, 'backend', 'The backend database', 10, 1, 1, 60, NOW(), NOW()),
    (2, 1, 'server', 'The databases of the local server', 50, 5, 1, 60, NOW(), NOW());

INSERT INTO java_class (name, type, pool_id, description, date_updated, date_created) VALUES
    ('ConnectionPoolManager', 'manager', 1, 'Stored connection pools', NOW(), NOW()),
    ('DatabaseManager', 'manager', 1, 'Stored database records', NOW(), NOW()),
    ('JavaClassManager', 'manager', 1, 'Stored class-to-pool entries', NOW(), NOW()),
    ('StatementManager', 'manager', 1, 'Stored named SQL', NOW(), NOW()),
    ('PreparedStatementManager', 'manager', 1, 'Stored prepared statements', NOW(), NOW());

INSERT INTO prepared_statement (name, statement, description) VALUES
    ('selectConnectionPoolsAndDatabase', 'SELECT p.id, p.db_id, p.name, p.description, p.max_conns, p.min_conns, p.max_age_days, p.max_idle_seconds, p.date_updated, p.date_created, d.driver, d.url, d.username, d.password FROM connection_pool p JOIN db d ON d.id = p.db_id', 'Pools with their database settings'),
    ('selectConnectionPools', 'SELECT id, db_id, name, description, max_conns, min_conns, max_age_days, max_idle_seconds, date_updated, date_created FROM connection_pool', 'All pools'),
    ('selectConnectionPoolById', 'SELECT id, db_id, name, description, max_conns, min_conns, max_age_days, max_idle_seconds, date_updated, date_created FROM connection_pool WHERE id = ?', 'One pool'),
    ('insertConnectionPool', 'INSERT INTO connection_pool (name, max_conns, min_conns, max_age_days, max_idle_seconds, date_updated, date_created) VALUES (?, ?, ?, ?, ?, ?, ?)', 'Add a pool'),
    ('updateConnectionPool', 'UPDATE connection_pool SET name = ?, max_conns = ?, min_conns = ?, max_age_days = ?, max_idle_seconds = ?, date_updated = ? WHERE id = ?', 'Change a pool'),
    ('deleteConnectionPool', 'DELETE FROM connection_pool WHERE id = ?', 'Remove a pool'),
    ('selectDbs', 'SELECT id, name, driver, url, username, password FROM db', 'All database records'),
    ('selectDatabase', 'SELECT id, name, driver, url, username, password, date_updated, date_created FROM db WHERE id = ?', 'One database record'),
    ('insertDatabase', 'INSERT INTO db (name, driver, url, username, password, date_created) VALUES (?, ?, ?, ?, ?, ?)', 'Add a database record'),
    ('updateDatabase', 'UPDATE db SET name = ?, driver = ?, url = ?, username = ?, password = ?, date_updated = ? WHERE id = ?', 'Change a database record'),
    ('deleteDatabase', 'DELETE FROM db WHERE id = ?', 'Remove a database record'),
    ('selectJavaClasses', 'SELECT id, name, type, pool_id, description, doc_url FROM java_class', 'All class-to-pool entries'),
    ('selectJavaClass', 'SELECT type, pool_id, description, doc_url, date_updated, date_created FROM java_class WHERE name = ?', 'One class-to-pool entry'),
    ('insertClass', 'INSERT INTO java_class (name, type, pool_id, description, doc_url, date_created) VALUES (?, ?, ?, ?, ?, ?)', 'Add a class-to-pool entry'),
    ('updateClass', 'UPDATE java_class SET type = ?, pool_id = ?, description = ?, date_updated = ?, doc_url = ? WHERE name = ?', 'Change a class-to-pool entry'),
    ('deleteClass', 'DELETE FROM java_class WHERE name = ?', 'Remove a class-to-pool entry'),
    ('selectStatements', 'SELECT name, statement FROM prepared_statement', 'All named SQL'),
    ('selectStatement', 'SELECT statement, description FROM prepared_statement WHERE name = ?', 'One named SQL'),
    ('selectStatementByStatementName', 'SELECT statement FROM prepared_statement WHERE name = ?', 'The text of one named SQL'),
    ('updateStatement', 'UPDATE prepared_statement SET name = ?, statement = ?, description = ? WHERE name = ?', 'Change a named SQL'),
    ('insertStatement', 'INSERT INTO prepared_statement (name, statement, description) VALUES (?, ?, ?)', 'Add a named SQL'),
    ('deleteStatement', 'DELETE FROM prepared_statement WHERE name = ?', 'Remove a named SQL'),
    ('selectPreparedStatements', 'SELECT name, prepared_statement FROM prepared_statement', 'All prepared statements'),
    ('selectPreparedStatement', 'SELECT prepared_statement, description FROM prepared_statement WHERE name = ?', 'One prepared statement'),
    ('selectPreparedStatementByStatementName', 'SELECT prepared_statement FROM prepared_statement WHERE name = ?', 'The text of one prepared statement'),
    ('updatePreparedStatement', 'UPDATE prepared_statement SET name = ?, statement = ?, description = ? WHERE name = ?', 'Change a prepared statement'),
    ('insertPreparedStatement', 'INSERT INTO prepared_statement (name, statement, description) VALUES (?, ?, ?)', 'Add a prepared statement'),
    ('deletePreparedStatement', 'DELETE FROM prepared_statement WHERE name = ?', 'Remove a prepared statement');
