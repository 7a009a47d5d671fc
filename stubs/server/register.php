<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// register.php: name, email, phone, password -> user {id,name,email,phone,role,privacy,territory,password}.
require __DIR__ . '/common.php';

$name = param('name');
$email = param('email');
$phone = param('phone');
$password = param('password');
if ($name === '' || $email === '' || $phone === '' || $password === '') {
    fail('All fields are compulsory');
}
if (query('SELECT id FROM users WHERE email = ?', [$email])->fetch()) {
    fail('This email is already registered');
}
query('INSERT INTO users (name, email, phone, password, created_date) VALUES (?, ?, ?, ?, ?)',
    [$name, $email, $phone, password_hash($password, PASSWORD_DEFAULT), now()]);
ok('Registered successfully', ['user' => find_user((int) db()->lastInsertId())]);
