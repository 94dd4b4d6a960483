-- Tables du questionnaire (MariaDB). Le README dit comment créer la base et son utilisateur.

-- Les questions d'un questionnaire, dans l'ordre ; cle est la clé de leurs textes traduits.
CREATE TABLE question (
    id INT AUTO_INCREMENT PRIMARY KEY,
    questionnaire_id INT NOT NULL,
    ordre INT NOT NULL,
    cle VARCHAR(255) NOT NULL
) ENGINE=InnoDB;

-- Les réponses de chaque question, dans l'ordre ; id est le ResponseID envoyé.
CREATE TABLE reponse (
    id INT AUTO_INCREMENT PRIMARY KEY,
    question_id INT NOT NULL,
    ordre INT NOT NULL,
    cle VARCHAR(255) NOT NULL,
    FOREIGN KEY (question_id) REFERENCES question (id)
) ENGINE=InnoDB;

-- Le texte d'une question ou d'une réponse dans une langue (français, anglais, allemand, espagnol, polonais).
CREATE TABLE question_langue (
    cle VARCHAR(255) NOT NULL,
    langue VARCHAR(20) NOT NULL,
    texte TEXT NOT NULL,
    PRIMARY KEY (cle, langue)
) ENGINE=InnoDB;

CREATE TABLE reponse_langue (
    cle VARCHAR(255) NOT NULL,
    langue VARCHAR(20) NOT NULL,
    texte TEXT NOT NULL,
    PRIMARY KEY (cle, langue)
) ENGINE=InnoDB;

-- Chaque envoi d'une tablette.
CREATE TABLE tablette (
    id INT AUTO_INCREMENT PRIMARY KEY,
    numero_serie VARCHAR(100) NOT NULL,
    date_envoi DATETIME NOT NULL
) ENGINE=InnoDB;

-- Les réponses envoyées : un questionnaire rempli a le même numéro de série et la même date.
CREATE TABLE reponse_envoyee (
    id INT AUTO_INCREMENT PRIMARY KEY,
    numero_serie VARCHAR(100) NOT NULL,
    reponse_id INT NOT NULL,
    ordre INT NOT NULL,
    date_envoi DATETIME NOT NULL,
    FOREIGN KEY (reponse_id) REFERENCES reponse (id)
) ENGINE=InnoDB;
