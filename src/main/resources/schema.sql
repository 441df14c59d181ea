CREATE TABLE IF NOT EXISTS email_setting (
    id INT AUTO_INCREMENT PRIMARY KEY,
    smtp_host VARCHAR(255) NOT NULL,
    smtp_port INT NOT NULL,
    smtp_email VARCHAR(255) NOT NULL,
    smtp_psw VARCHAR(255),
    starttls VARCHAR(3) NOT NULL DEFAULT 'no',
    use_ssl VARCHAR(3) NOT NULL DEFAULT 'yes'
);

CREATE TABLE IF NOT EXISTS user (
    ys_id VARCHAR(64) PRIMARY KEY,
    language VARCHAR(16) NOT NULL DEFAULT 'en',
    notify_email VARCHAR(255)
);
