<?php
// Replaces the EcgNow app's server (a stand-in written for this project).
// login.php: email, password -> user {id,name,email,phone,role,privacy,territory,password}.
require __DIR__ . '/common.php';

$email = param('email');
$password = param('password');
if ($email === '' || $password === '') {
    fail('All fields are compulsory');
}
$row = query('SELECT id, password FROM users WHERE email = ?', [$email])->fetch();
if (!$row || !password_verify($password, $row['password'])) {
    fail('Invalid email or password');
}
ok('Logged in successfully', ['user' => find_user((int) $row['id'])]);
