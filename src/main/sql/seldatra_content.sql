-- Content database for the calculus course (schema version 7).
-- Built with: sqlite3 target/assets/content/seldatra_content.db < seldatra_content.sql
PRAGMA user_version = 7;

BEGIN TRANSACTION;

-- Content tables

CREATE TABLE unit (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  parent_id integer NOT NULL DEFAULT 0,
  name text NOT NULL,
  premium integer NOT NULL DEFAULT 0,
  sort_order integer NOT NULL DEFAULT 0
);

CREATE TABLE lesson (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  unit_id integer NOT NULL,
  name text NOT NULL,
  url text NOT NULL,
  sort_order integer NOT NULL DEFAULT 0
);

CREATE TABLE question (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  unit_id integer NOT NULL,
  content text NOT NULL
);

CREATE TABLE answer (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  question_id integer NOT NULL,
  content text NOT NULL,
  correct integer NOT NULL DEFAULT 0
);

CREATE TABLE flashcard (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  unit_id integer NOT NULL,
  name text NOT NULL,
  content text NOT NULL
);

-- id is the rowid, which fts_glossary reads as docid.
CREATE TABLE glossary (
  id INTEGER PRIMARY KEY,
  unit_id integer NOT NULL,
  name text NOT NULL,
  content text NOT NULL
);

CREATE TABLE config (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  name text NOT NULL,
  content text NOT NULL
);
CREATE UNIQUE INDEX index_config_name ON config (name);

CREATE TABLE figure (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  name text NOT NULL,
  content text NOT NULL
);
CREATE UNIQUE INDEX index_figure_name ON figure (name);

-- State tables (start empty)

CREATE TABLE question_state (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  question_id integer NOT NULL,
  unit_id integer NOT NULL,
  answer_id integer NOT NULL,
  time integer NOT NULL,
  sort_order integer NOT NULL,
  FOREIGN KEY (question_id) REFERENCES question (id),
  FOREIGN KEY (answer_id) REFERENCES answer (id),
  FOREIGN KEY (unit_id) REFERENCES unit (id)
);
CREATE UNIQUE INDEX index_question_id_unit_id ON question_state (question_id, unit_id);

CREATE TABLE answer_state (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  answer_id integer NOT NULL,
  unit_id integer NOT NULL,
  sort_order integer NOT NULL,
  state text,
  FOREIGN KEY (answer_id) REFERENCES answer (id),
  FOREIGN KEY (unit_id) REFERENCES unit (id)
);
CREATE UNIQUE INDEX index_answer_id_unit_id ON answer_state (answer_id, unit_id);

CREATE TABLE flashcard_state (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  flashcard_id integer NOT NULL,
  saved integer NOT NULL,
  FOREIGN KEY (flashcard_id) REFERENCES flashcard (id)
);
CREATE UNIQUE INDEX index_flaschard_id ON flashcard_state (flashcard_id);

CREATE TABLE highlight_state (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  lesson_id integer NOT NULL,
  state text,
  FOREIGN KEY (lesson_id) REFERENCES lesson (id)
);
CREATE UNIQUE INDEX index_hightlight_state_lesson_id ON highlight_state (lesson_id);

-- One row per lesson: the provider inserts with CONFLICT_REPLACE.
CREATE TABLE lesson_state (
  id integer PRIMARY KEY AUTOINCREMENT NOT NULL,
  lesson_id integer NOT NULL,
  time integer NOT NULL DEFAULT 0,
  completed real NOT NULL DEFAULT 0,
  FOREIGN KEY (lesson_id) REFERENCES lesson (id)
);
CREATE UNIQUE INDEX index_lesson_state_lesson_id ON lesson_state (lesson_id);

-- Configuration

INSERT INTO config (id, name, content) VALUES (1, 'unit_levels', '3');

-- Units: three top units, each with two sub-units

INSERT INTO unit (id, parent_id, name, premium, sort_order) VALUES
  (1, 0, 'Limits', 0, 1),
  (2, 0, 'Derivatives', 0, 2),
  (3, 0, 'Integrals', 1, 3),
  (4, 1, 'Limit definition', 0, 1),
  (5, 1, 'Continuity', 0, 2),
  (6, 2, 'Differentiation rules', 0, 1),
  (7, 2, 'Applications of derivatives', 0, 2),
  (8, 3, 'Antiderivatives', 0, 1),
  (9, 3, 'Definite integrals', 0, 2);

-- Lessons: one root lesson, then one per sub-unit

INSERT INTO lesson (id, unit_id, name, url, sort_order) VALUES
  (1, 0, 'Welcome to calculus', 'lessons/welcome.html', 1),
  (2, 4, 'What is a limit?', 'lessons/limit_definition.html', 2),
  (3, 5, 'Continuous functions', 'lessons/continuity.html', 3),
  (4, 6, 'Rules of differentiation', 'lessons/differentiation_rules.html', 4),
  (5, 7, 'Using derivatives', 'lessons/applications_of_derivatives.html', 5),
  (6, 8, 'Finding antiderivatives', 'lessons/antiderivatives.html', 6),
  (7, 9, 'The definite integral', 'lessons/definite_integrals.html', 7);

-- Questions: three per sub-unit

INSERT INTO question (id, unit_id, content) VALUES
  (1, 4, '<p>What is lim<sub>x&rarr;2</sub> (3x + 1)?</p>'),
  (2, 4, '<p>What is lim<sub>x&rarr;1</sub> (x<sup>2</sup> &minus; 1)/(x &minus; 1)?</p>'),
  (3, 4, '<p>What is lim<sub>x&rarr;&infin;</sub> 1/x?</p>'),
  (4, 5, '<p>A function f is continuous at x = a when:</p>'),
  (5, 5, '<p>Where is f(x) = 1/(x &minus; 3) discontinuous?</p>'),
  (6, 5, '<p>The Intermediate Value Theorem applies to a function that is:</p>'),
  (7, 6, '<p>What is d/dx x<sup>5</sup>?</p>'),
  (8, 6, '<p>What is d/dx sin(2x)?</p>'),
  (9, 6, '<p>What is d/dx (x&middot;e<sup>x</sup>)?</p>'),
  (10, 7, '<p>What is the slope of the tangent to y = x<sup>2</sup> at x = 3?</p>'),
  (11, 7, '<p>If f&prime;(c) = 0 and f&Prime;(c) &gt; 0, then f has at c:</p>'),
  (12, 7, '<p>A position is s(t) = t<sup>2</sup> + 4t. What is the velocity at t = 1?</p>'),
  (13, 8, '<p>What is &int; 2x dx?</p>'),
  (14, 8, '<p>What is &int; cos x dx?</p>'),
  (15, 8, '<p>What is &int; 1/x dx for x &gt; 0?</p>'),
  (16, 9, '<p>What is &int;<sub>0</sub><sup>2</sup> x dx?</p>'),
  (17, 9, '<p>What is &int;<sub>0</sub><sup>&pi;</sup> sin x dx?</p>'),
  (18, 9, '<p>If F&prime; = f on [a, b], then &int;<sub>a</sub><sup>b</sup> f(x) dx equals:</p>');

-- Answers: four per question, exactly one correct

INSERT INTO answer (id, question_id, content, correct) VALUES
  (1, 1, '<p>5</p>', 0),
  (2, 1, '<p>6</p>', 0),
  (3, 1, '<p>7</p>', 1),
  (4, 1, '<p>8</p>', 0),
  (5, 2, '<p>0</p>', 0),
  (6, 2, '<p>1</p>', 0),
  (7, 2, '<p>2</p>', 1),
  (8, 2, '<p>It does not exist</p>', 0),
  (9, 3, '<p>0</p>', 1),
  (10, 3, '<p>1</p>', 0),
  (11, 3, '<p>&infin;</p>', 0),
  (12, 3, '<p>It does not exist</p>', 0),
  (13, 4, '<p>lim<sub>x&rarr;a</sub> f(x) = f(a)</p>', 1),
  (14, 4, '<p>f(a) = 0</p>', 0),
  (15, 4, '<p>f(a) is defined</p>', 0),
  (16, 4, '<p>lim<sub>x&rarr;a</sub> f(x) = 0</p>', 0),
  (17, 5, '<p>x = 0</p>', 0),
  (18, 5, '<p>x = 3</p>', 1),
  (19, 5, '<p>x = &minus;3</p>', 0),
  (20, 5, '<p>Nowhere</p>', 0),
  (21, 6, '<p>Continuous on a closed interval [a, b]</p>', 1),
  (22, 6, '<p>Differentiable at a single point</p>', 0),
  (23, 6, '<p>Increasing</p>', 0),
  (24, 6, '<p>Defined only at a and b</p>', 0),
  (25, 7, '<p>5x<sup>4</sup></p>', 1),
  (26, 7, '<p>x<sup>4</sup></p>', 0),
  (27, 7, '<p>5x<sup>5</sup></p>', 0),
  (28, 7, '<p>x<sup>6</sup>/6</p>', 0),
  (29, 8, '<p>cos(2x)</p>', 0),
  (30, 8, '<p>2cos(2x)</p>', 1),
  (31, 8, '<p>&minus;cos(2x)</p>', 0),
  (32, 8, '<p>2sin(2x)</p>', 0),
  (33, 9, '<p>x&middot;e<sup>x</sup></p>', 0),
  (34, 9, '<p>e<sup>x</sup></p>', 0),
  (35, 9, '<p>(x + 1)&middot;e<sup>x</sup></p>', 1),
  (36, 9, '<p>1 + e<sup>x</sup></p>', 0),
  (37, 10, '<p>6</p>', 1),
  (38, 10, '<p>9</p>', 0),
  (39, 10, '<p>3</p>', 0),
  (40, 10, '<p>2</p>', 0),
  (41, 11, '<p>A local minimum</p>', 1),
  (42, 11, '<p>A local maximum</p>', 0),
  (43, 11, '<p>An inflection point</p>', 0),
  (44, 11, '<p>Nothing can be said</p>', 0),
  (45, 12, '<p>5</p>', 0),
  (46, 12, '<p>2</p>', 0),
  (47, 12, '<p>4</p>', 0),
  (48, 12, '<p>6</p>', 1),
  (49, 13, '<p>x<sup>2</sup> + C</p>', 1),
  (50, 13, '<p>2 + C</p>', 0),
  (51, 13, '<p>2x<sup>2</sup> + C</p>', 0),
  (52, 13, '<p>x + C</p>', 0),
  (53, 14, '<p>&minus;sin x + C</p>', 0),
  (54, 14, '<p>sin x + C</p>', 1),
  (55, 14, '<p>cos x + C</p>', 0),
  (56, 14, '<p>&minus;cos x + C</p>', 0),
  (57, 15, '<p>x + C</p>', 0),
  (58, 15, '<p>1/x<sup>2</sup> + C</p>', 0),
  (59, 15, '<p>ln x + C</p>', 1),
  (60, 15, '<p>&minus;1/x<sup>2</sup> + C</p>', 0),
  (61, 16, '<p>1</p>', 0),
  (62, 16, '<p>2</p>', 1),
  (63, 16, '<p>4</p>', 0),
  (64, 16, '<p>0</p>', 0),
  (65, 17, '<p>0</p>', 0),
  (66, 17, '<p>1</p>', 0),
  (67, 17, '<p>&minus;2</p>', 0),
  (68, 17, '<p>2</p>', 1),
  (69, 18, '<p>F(b) &minus; F(a)</p>', 1),
  (70, 18, '<p>F(a) &minus; F(b)</p>', 0),
  (71, 18, '<p>f(b) &minus; f(a)</p>', 0),
  (72, 18, '<p>F(b) + F(a)</p>', 0);

-- Flashcards: two per sub-unit

INSERT INTO flashcard (id, unit_id, name, content) VALUES
  (1, 4, 'Limit', '<p>The value L that f(x) gets arbitrarily close to as x approaches a: lim<sub>x&rarr;a</sub> f(x) = L.</p>'),
  (2, 4, 'One-sided limit', '<p>A limit taken as x approaches a from one side only, written x&rarr;a<sup>&minus;</sup> or x&rarr;a<sup>+</sup>.</p>'),
  (3, 5, 'Continuity', '<p>f is continuous at a when f(a) is defined and lim<sub>x&rarr;a</sub> f(x) = f(a).</p>'),
  (4, 5, 'Removable discontinuity', '<p>A point where the limit exists but differs from f(a) or f(a) is undefined; redefining one value removes it.</p>'),
  (5, 6, 'Power rule', '<p>d/dx x<sup>n</sup> = n&middot;x<sup>n&minus;1</sup>.</p>'),
  (6, 6, 'Chain rule', '<p>d/dx f(g(x)) = f&prime;(g(x))&middot;g&prime;(x).</p>'),
  (7, 7, 'Critical point', '<p>A point c where f&prime;(c) = 0 or f&prime;(c) does not exist; local extrema occur only there.</p>'),
  (8, 7, 'Tangent line', '<p>The line through (a, f(a)) with slope f&prime;(a): y = f(a) + f&prime;(a)(x &minus; a).</p>'),
  (9, 8, 'Antiderivative', '<p>A function F with F&prime; = f. Any two antiderivatives of f differ by a constant.</p>'),
  (10, 8, 'Constant of integration', '<p>The C in &int; f(x) dx = F(x) + C, standing for every antiderivative at once.</p>'),
  (11, 9, 'Definite integral', '<p>&int;<sub>a</sub><sup>b</sup> f(x) dx: the signed area between the graph of f and the x-axis from a to b.</p>'),
  (12, 9, 'Fundamental theorem of calculus', '<p>If F&prime; = f on [a, b], then &int;<sub>a</sub><sup>b</sup> f(x) dx = F(b) &minus; F(a).</p>');

-- Glossary terms

INSERT INTO glossary (id, unit_id, name, content) VALUES
  (1, 4, 'Limit', '<p>The value a function approaches as its input approaches a given point.</p>'),
  (2, 5, 'Continuity', '<p>A function is continuous at a point when its limit there equals its value there.</p>'),
  (3, 5, 'Intermediate value theorem', '<p>A function continuous on [a, b] takes every value between f(a) and f(b).</p>'),
  (4, 6, 'Derivative', '<p>The instantaneous rate of change: f&prime;(x) = lim<sub>h&rarr;0</sub> (f(x + h) &minus; f(x))/h.</p>'),
  (5, 6, 'Chain rule', '<p>The derivative of a composition: (f&#8728;g)&prime;(x) = f&prime;(g(x))&middot;g&prime;(x).</p>'),
  (6, 6, 'Product rule', '<p>The derivative of a product: (fg)&prime; = f&prime;g + fg&prime;.</p>'),
  (7, 7, 'Critical point', '<p>A point where the derivative is zero or undefined.</p>'),
  (8, 8, 'Antiderivative', '<p>A function whose derivative is the given function.</p>'),
  (9, 9, 'Definite integral', '<p>The limit of Riemann sums of f over [a, b]; the signed area under the curve.</p>'),
  (10, 9, 'Riemann sum', '<p>A sum of f(x<sub>i</sub>)&Delta;x over a partition of [a, b], approximating the area under the curve.</p>');

-- Glossary search index over glossary.name (docid = glossary.id)

CREATE VIRTUAL TABLE fts_glossary USING fts4 (content='glossary', name);
INSERT INTO fts_glossary(fts_glossary) VALUES('rebuild');

COMMIT;
